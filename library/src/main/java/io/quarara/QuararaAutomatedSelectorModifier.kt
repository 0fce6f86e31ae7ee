/*
 * Adds a Compose modifier that attaches selector data to a composable's semantics and can black it
 * out while drawing. The tag, id and a bracketed summary of the `testTag` and `contentDescription`
 * attributes become custom semantics properties, but only when they are non-empty. The drawing
 * half reads shared redaction state from `RedactionComposeImpl` on every draw. When redaction is
 * on and the current selector index matches these properties, a black rectangle covers the
 * content. Helpers here build the attribute string, lay out a text label and derive a colour from
 * a hash.
 */
package io.quarara

import android.graphics.Rect
import android.text.TextPaint
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.security.MessageDigest

private const val TAG = "QuararaSelectorTag"
private const val ID = "QuararaSelectorId"
private const val ATTRIBUTES = "QuararaSelectorAttributes"

/**
 * The merge policy returns the parent's value, so when semantics nodes merge, a descendant's
 * selector never overrides the parent's own value.
 */
private val QuararaSelectorTag = SemanticsPropertyKey<String>(TAG, { parentValue, _ -> parentValue })
private val QuararaSelectorId = SemanticsPropertyKey<String>(ID, { parentValue, _ -> parentValue })
private val QuararaSelectorAttributes = SemanticsPropertyKey<String>(ATTRIBUTES, { parentValue, _ -> parentValue })

@ExperimentalQuararaIOComposeApi
public fun Modifier.automatedSelector(tag: String = "", id: String = "", attributes: Map<String, String> = emptyMap() ): Modifier {

    // These properties are captured by the draw lambda, so matching uses the full attribute map,
    // not only the two keys exported to semantics.
    val properties = Selector.ViewProperties(tag, id, attributes)

    // Passing false means this node does not merge its descendants' semantics into itself.
    val semanticProps = Modifier.semantics(false) {
        if (tag.isNotEmpty()) {
            this[QuararaSelectorTag] = tag
        }
        if (id.isNotEmpty()) {
            this[QuararaSelectorId] = id
        }

        // For example, testTag "login" with no contentDescription yields `[ "testTag": "login" ]`,
        // and if both are absent the result is empty and the property is skipped.
        val attributesTag = buildAttributesTag(
            "testTag" to attributes["testTag"],
            "contentDescription" to attributes["contentDescription"],
        )
        if (attributesTag.isNotEmpty()) {
            this[QuararaSelectorAttributes] = attributesTag
        }
    }

    val drawingProps = Modifier.drawWithContent {
        drawContent()
        // This is checked at draw time, after the content is drawn, so the black rectangle is
        // painted over it and fills the whole draw size.
        if (RedactionComposeImpl.redactionToggleState.value) {
            RedactionComposeImpl.redactionSelectorIndex.value?.let { redactionSelectorIndex ->
                if (isSelectorMatching(properties, redactionSelectorIndex)) {
                    drawRect(
                        color = Color.Black,
                    )
                }
            }
        }
    }

    // Semantics come before drawing in the chain, and both follow whatever modifiers the receiver
    // already holds.
    return this.then(semanticProps).then(drawingProps)
}

/**
 * Pairs with a null value are dropped; values are inserted as they are, with no escaping of
 * quotes.
 */
private fun buildAttributesTag(vararg inputs: Pair<String, String?>): String {
    val entries = inputs.mapNotNull { input ->
        input.second?.let { value ->
            "\"${input.first}\": \"$value\""
        }
    }
    return if (entries.isNotEmpty()) entries.joinToString(", ", "[ ", " ]") else ""
}

private fun ContentDrawScope.drawAttributesOverlay(attributes: Map<String, String>) {
    // `testTag` takes priority over `contentDescription`; if neither is present nothing is drawn.
    val text = attributes["testTag"] ?: (attributes["contentDescription"] ?: "")
    if (text.isNotEmpty()) {
        val canvas = drawContext.canvas
        val textPaint = TextPaint()
        textPaint.color = text.toHashColor().toArgb()
        textPaint.textSize = 8.sp.toPx()
        textPaint.isAntiAlias = true
        val textHitbox = Rect().also {
            textPaint.getTextBounds(text, 0, text.length, it)
        }
        // The background box pads the measured text bounds by 1dp on each side, and the text
        // baseline sits 1dp below the box's top plus the text height.
        val textBgWidth = textHitbox.width() + 1.dp.toPx() * 2
        val textBgHeight = textHitbox.height() + 1.dp.toPx() * 2
        drawRect(
            color = Color.Black.copy(alpha = 0.5f),
            size = Size(
                width = textBgWidth,
                height = textBgHeight,
            ),
        )
        canvas.nativeCanvas.drawText(
            text,
            1.dp.toPx(),
            textHitbox.height() + 1.dp.toPx(),
            textPaint,
        )
    }
}

// Derives a stable color from the first three bytes of the SHA-256 hash of the string
private fun String.toHashColor(): Color {
    val bytes = MessageDigest.getInstance("SHA-256").digest(this.toByteArray())
    // Masking with 0xFF turns each signed byte into 0–255, so a byte of -1 becomes 255 rather than
    // a negative channel value.
    return Color(bytes[0].toInt() and 0xFF, bytes[1].toInt() and 0xFF, bytes[2].toInt() and 0xFF)
}
