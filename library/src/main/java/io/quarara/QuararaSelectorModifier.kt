/*
 * Provides the selector modifiers that mark composables for redaction, plus the node traversal,
 * matching and debug-drawing helpers behind them. quararaSelector builds a selector element
 * through trackedOverlayNode, which captures the attached overlay node in remembered state and
 * sets up lifecycle tracking for it while a redaction session is active. The experimental selector
 * instead asks the shared redaction selector index directly and applies redacted() when a
 * single-part selector matches. Attached SelectorModifierNode instances find each other through
 * traverse keys: ancestors for parent chains and the root, and nearest descendants for child view
 * ids.
 */
package io.quarara

import android.text.TextPaint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.node.TraversableNode.Companion.TraverseDescendantsAction
import androidx.compose.ui.node.traverseAncestors
import androidx.compose.ui.node.traverseDescendants
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.security.MessageDigest

private const val TAG = "QuararaSelectorTag"
private const val ATTRIBUTES = "QuararaSelectorAttributes"
/**
 * When semantics merge, the parent's value wins and the child's value is dropped.
 */
internal val SelectorTag = SemanticsPropertyKey<String>(TAG) { parentValue, _ -> parentValue }
internal val SelectorAttributes = SemanticsPropertyKey<String>(ATTRIBUTES, { parentValue, _ -> parentValue })
/**
 * Shared traverse key used by getRoot and childIDs, so both only visit nodes registered under it.
 */
const val TRAVERSAL_SELECTOR_NODE_KEY = "io.quarara.TRAVERSAL_SELECTOR_NODE_KEY"

internal fun SelectorModifierNode.collectParentSelectors() : List<SelectorModifierNode> {
    var parentSelectors : MutableList<SelectorModifierNode> = mutableListOf()
    this.traverseAncestors(this.traverseKey) {
        if (it is SelectorModifierNode) {
            // Each ancestor is found nearest-first, so inserting at index 0 leaves the list
            // ordered outermost-first; returning true keeps walking to the top.
            parentSelectors.add(0,it)
        }
        true
    }
    return parentSelectors
}

/**
 * Each match overwrites rvalue, so the outermost selector ancestor wins; with none, an attached
 * selector node is its own root, and a detached node gets null.
 */
internal fun Modifier.Node.getRoot() : SelectorModifierNode? {
    var rvalue : SelectorModifierNode? = null
    if (this.isAttached) {
        traverseAncestors(TRAVERSAL_SELECTOR_NODE_KEY) {
            if (it is SelectorModifierNode) {
                rvalue = it
            }
            true
        }
    }
    return rvalue ?: (if (this is SelectorModifierNode && this.isAttached) {
        this
    } else null)
}

internal fun SelectorModifierNode.childIDs() : List<Long> {
    val ids = mutableListOf<Long>()
    this.traverseDescendants(TRAVERSAL_SELECTOR_NODE_KEY) {
        if (it is SelectorModifierNode) {
            ids.add(it.viewId)
        }
        // Stops below each selector found, so only the nearest selector descendants contribute
        // ids, not selectors nested inside them.
        TraverseDescendantsAction.SkipSubtreeAndContinueTraversal
    }
    return ids
}

fun Modifier.quararaSelector(
    tag: String? = null,
    id: String? = null,
    attributes: Map<String, String>? = null
): Modifier = trackedOverlayNode { onAttached ->
    SelectorModifierElement(
        tag = tag,
        id = id,
        attributes = attributes,
        onAttached = onAttached
    )
}

/**
 * Chains the node element that [element] makes for a remembered onAttached callback, and tracks
 * the attached node's window and lifecycle while a session is active.
 */
internal fun Modifier.trackedOverlayNode(
    element: (onAttached: (RedactionOverlayNode) -> Unit) -> Modifier
): Modifier = this.then(Modifier.composed {
    // Filled by onAttached once the node attaches; because it is state, setting it recomposes and
    // lets tracking start on that pass.
    val node = remember { mutableStateOf<RedactionOverlayNode?>(null) }

    val localView = LocalView.current
    // Lifecycle tracking only runs while a session is active and only after a node has attached.
    if (RedactionComposeImpl.hasActiveSession.value) {
        val lifecycleOwner = LocalLifecycleOwner.current
        node.value?.let{ SetUpLifecycleTracker(it,localView, lifecycleOwner) }
    }

    // Remembered so the same lambda instance is passed on every recomposition, keeping elements
    // that compare by value equal.
    val onAttached: (node: RedactionOverlayNode) -> Unit =
        remember { { node.value = it } }

    val modifierNode = element(onAttached)

    // Inside composed the receiver is the empty Modifier, so only the new element is added here;
    // the outer chain was joined by the outer then.
    this.then(modifierNode)
})

@ExperimentalQuararaIOComposeApi
@Composable
public fun Modifier.selector(tag: String? = null, id: String? = null, attributes: Map<String, String>? = null): Modifier {

    val properties = Selector.ViewProperties(tag, id, attributes)

    val redactionSelectorIndex = RedactionComposeImpl.redactionSelectorIndex.value
    // A null index, meaning nothing is loaded, leaves the modifier unchanged.
    return if (redactionSelectorIndex != null && isSelectorMatching(properties, redactionSelectorIndex)) {
        redacted()
    } else {
        this
    }
}

@OptIn(ExperimentalQuararaIOComposeApi::class)
internal fun isSelectorMatching(
    properties: Selector.ViewProperties,
    redactionSelectorIndex: SelectorIndex
): Boolean {

    // Without ancestor information only single-part selectors can be checked, so they are matched
    // against an empty parent list.
    val matchingSelector = redactionSelectorIndex
        .possibleMatches(properties.tag, properties.id, properties.attributes)
        .find { selector ->
            selector.parts.size == 1 && selector.matches(properties, emptyList())
        }

    return matchingSelector != null
}

internal fun isSelectorMatching(
    properties: Selector.ViewProperties,
    parents: List<Selector.ViewProperties>,
    redactionSelectorIndex: SelectorIndex
): Boolean {
    // Skips the lookup entirely when no selectors exist.
    if (redactionSelectorIndex.isEmpty())
        return false

    // Candidates are narrowed by tag and attributes, then each is checked against the full parent
    // chain.
    val possibleMatches = redactionSelectorIndex.possibleMatches(properties.tag, properties.attributes)
    return possibleMatches.find { it.matches(properties, parents) } != null
}

internal fun buildAttributesTag(input: Map<String, String?>): String {
    // Null values are dropped; for example {"a" to "1", "b" to null} gives [ "a": "1" ], and an
    // empty or all-null map gives "".
    val attributes = input.entries.mapNotNull {
        it.value?.let { value ->
            "\"${it.key}\": \"$value\""
        }
    }

    return if (attributes.isNotEmpty())
        attributes.joinToString(", ", "[ ", " ]")
    else ""
}

private fun ContentDrawScope.drawAttributesOverlay(attributes: Map<String, String>) {
    // Nothing is drawn unless testTag or contentDescription has non-empty text.
    val text = attributes["testTag"] ?: attributes["contentDescription"] ?: ""
    if (text.isNotEmpty()) {
        val textPaint = TextPaint().apply {
            color = text.toHashColor().toArgb()
            textSize = 8.sp.toPx()
            isAntiAlias = true
        }
        val textBounds = android.graphics.Rect()
        textPaint.getTextBounds(text, 0, text.length, textBounds)

        // The half-transparent box sits at the node's top-left and fits the text bounds plus 1dp
        // on every side.
        val padding = 1.dp.toPx()
        val rectWidth = textBounds.width() + padding * 2
        val rectHeight = textBounds.height() + padding * 2
        drawRect(
            color = Color.Black.copy(alpha = 0.5f),
            size = Size(rectWidth, rectHeight)
        )

        drawContext.canvas.nativeCanvas.drawText(
            text,
            padding,
            textBounds.height() + padding,
            textPaint
        )
    }
}

// Derives a stable colour from the first three bytes of the string's SHA-256 hash.
private fun String.toHashColor(): Color {
    val digest = MessageDigest.getInstance("SHA-256")
    val hashBytes = digest.digest(this.toByteArray())
    // Masking turns signed bytes into 0..255, for example byte -1 becomes 255.
    val r = hashBytes[0].toInt() and 0xFF
    val g = hashBytes[1].toInt() and 0xFF
    val b = hashBytes[2].toInt() and 0xFF
    return Color(r, g, b)
}
