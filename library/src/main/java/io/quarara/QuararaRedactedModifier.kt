/*
 * Marks a composable as redacted by registering it with RedactionComposeImpl under a fresh id and
 * reporting its state there. The id is tied to the view's window id, and its activeness follows
 * lifecycle events until disposal forgets it. Each layout pass reports a screen position and a
 * size clipped to the parent's bounds, and focus changes are reported as well.
 */
package io.quarara

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

@ExperimentalQuararaIOComposeApi
@Composable
public fun Modifier.redacted(lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current): Modifier {
    // Because of remember, the same id survives recompositions, and a new one is drawn only when
    // the node enters composition.
    val quararaId = remember { RedactionComposeImpl.nextQuararaId() }
    val view = LocalView.current
    // This runs on every recomposition, so the window id is recorded again each time.
    RedactionComposeImpl.rememberWindowId(quararaId, view.windowId)
    // mark as active once the effect is launched
    LaunchedEffect("quararaRedacted#$quararaId") {
        RedactionComposeImpl.rememberActiveness(quararaId, true)
    }
    // drop activeness when needed
    DisposableEffect("quararaRedacted#$quararaId") {
        val observer = LifecycleEventObserver { _, event ->
            RedactionComposeImpl.rememberActiveness(quararaId, event.targetState.isVisible())
            Log.d(
                "QuararaIO",
                "LifecycleEventObserver event; event = $event; quararaId = $quararaId"
            )
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer and the id on dispose drops a node that has left composition.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            RedactionComposeImpl.forget(quararaId)
        }
    }
    return this
        .then(Modifier.drawWithContent { drawContent() })
        .then(Modifier.onGloballyPositioned {
            // This is the host view's screen offset, which is added to the root-relative
            // coordinates below to give screen coordinates.
            val androidViewPosition = IntArray(2)
            view.getLocationOnScreen(androidViewPosition)
            val positionInRoot = it.positionInRoot()
            val height = it.size.height
            val width = it.size.width
            val left = positionInRoot.x
            val top = positionInRoot.y
            val right = left + width
            val bottom = top + height
            val parentBoundsInRoot = it.parentLayoutCoordinates?.boundsInRoot()
            // Without parent coordinates nothing is reported for this pass, so earlier values
            // stand.
            if (parentBoundsInRoot == null) {
                // skip
            } else {
                val parentLeft = parentBoundsInRoot.left
                val parentTop = parentBoundsInRoot.top
                val parentRight = parentBoundsInRoot.right
                val parentBottom = parentBoundsInRoot.bottom
                // The node overlaps its parent, so its edges are clamped to the parent's. For
                // example, with left=10, right=110 and a parent spanning 0..50, x1=10 and x2=50,
                // giving a width of 40.
                if (parentBottom - top > 0f && parentTop < bottom && parentRight - left > 0f && parentLeft < right) {
                    val x1 = if (left < parentLeft) parentLeft.toInt() else positionInRoot.x.toInt()
                    val y1 = if (top < parentTop) parentTop.toInt() else positionInRoot.y.toInt()
                    val x2 = if (right > parentRight) parentRight.toInt() else right.toInt()
                    val y2 = if (bottom > parentBottom) parentBottom.toInt() else bottom.toInt()
                    RedactionComposeImpl.rememberPosition(quararaId, x1 + androidViewPosition[0], y1 + androidViewPosition[1])
                    RedactionComposeImpl.rememberSize(quararaId, x2 - x1, y2 - y1)
                } else {
                    // use zero size as a marker
                    RedactionComposeImpl.rememberPosition(quararaId, left.toInt() + androidViewPosition[0], top.toInt() + androidViewPosition[1])
                    // The node lies wholly outside its parent, so its unclipped position is kept
                    // with a zero size.
                    RedactionComposeImpl.rememberSize(quararaId, 0, 0)
                }
            }
        })
        .then(Modifier.onFocusEvent {
            // Each focus event updates the stored focus flag.
            RedactionComposeImpl.rememberFocused(quararaId, it.isFocused)
        })
}

/**
 * Builds the modifier through trackedOverlayNode, which passes its onAttached callback into a
 * RedactedModifierElement.
 */
fun Modifier.quararaRedacted(): Modifier = trackedOverlayNode { onAttached -> RedactedModifierElement(onAttached) }
