/*
 * A Compose modifier node base that records where its content sits on screen, in which window,
 * whether it has focus and how far its lifecycle has come, so RedactionComposeImpl can report it.
 * Attaching starts tracking and then calls the onAttached callback; detaching stops tracking.
 * Drawing always draws the content first. While the shared toggle is on and the subclass asks for
 * it, drawing also puts a black rectangle over the node's whole area. SetUpLifecycleTracker feeds
 * windowId and targetState from the composition.
 */
package io.quarara

import android.view.View
import android.view.WindowId
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusEventModifierNode
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Only STARTED and RESUMED count as visible; INITIALIZED, CREATED and DESTROYED do not.
 */
internal fun Lifecycle.State.isVisible(): Boolean = isAtLeast(Lifecycle.State.STARTED)

internal enum class RedactionState { REDACTED, UNREDACTED, UNSPECIFIED }

/**
 * A node that learns its place on screen, its window and focus, is tracked by RedactionComposeImpl
 * while attached, and draws a black rectangle over its content while redaction is shown and
 * needsRedactionOverlay() says so.
 */
abstract class RedactionOverlayNode(
    private var onAttached: (RedactionOverlayNode) -> Unit,
) : Modifier.Node(), DrawModifierNode, GlobalPositionAwareModifierNode, FocusEventModifierNode {

    /** Set by SetUpLifecycleTracker; a node whose lifecycle is not tracked is not visible. */
    var targetState: Lifecycle.State = Lifecycle.State.INITIALIZED
    /**
     * Set on every recomposition of SetUpLifecycleTracker from the host view.
     */
    var windowId: WindowId? = null
    /**
     * This value and the two below are written only by this node's layout and focus callbacks.
     */
    var positionOnScreen: Offset = Offset.Zero
        private set
    var size: IntSize = IntSize.Zero
        private set
    var isFocused: Boolean = false
        private set

    /**
     * Lets an updated element swap the callback, which is used on the next attach only.
     */
    fun update(onAttached: (RedactionOverlayNode) -> Unit) {
        this.onAttached = onAttached
    }

    abstract fun needsRedactionOverlay(): Boolean

    open fun performDraw(scope: ContentDrawScope) {
        scope.drawContent()
        // The toggle state is read while drawing, so Compose redraws the node when show or hide
        // flips it.
        if (RedactionComposeImpl.redactionToggleState.value && needsRedactionOverlay()) {
            // With no size given, drawRect fills the whole draw area and covers the content just
            // drawn.
            scope.drawRect(color = Color.Black)
        }
    }

    override fun ContentDrawScope.draw() = performDraw(this)

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        // Screen pixels, the same space as the tracked rectangles.
        positionOnScreen = coordinates.positionOnScreen()
        size = coordinates.size
    }

    override fun onFocusEvent(focusState: FocusState) {
        isFocused = focusState.isFocused
    }

    override fun onAttach() {
        with(RedactionComposeImpl) { startTracking() }
        onAttached(this)
    }

    override fun onDetach() {
        with(RedactionComposeImpl) { stopTracking() }
    }
}

internal class RedactedModifierNode(
    onAttached: (RedactionOverlayNode) -> Unit,
) : RedactionOverlayNode(onAttached) {
    override fun needsRedactionOverlay(): Boolean = true
}

/**
 * Keeps [node]'s window and lifecycle target state while composed; once it leaves the
 * composition the node's lifecycle is no longer known, and the node no longer visible.
 */
@Composable
internal fun SetUpLifecycleTracker(node: RedactionOverlayNode, view: View, lifecycleOwner: LifecycleOwner) {
    node.windowId = view.windowId
    // Keyed on node and owner: a change of either disposes the old observer and registers a new
    // one.
    DisposableEffect(node, lifecycleOwner) {
        // An event's target state is the state it leads to, such as STARTED after ON_START;
        // addObserver replays events up to the current state, so targetState catches up at once.
        val observer = LifecycleEventObserver { _, event -> node.targetState = event.targetState }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // INITIALIZED is not visible, so a node that has left the composition is not reported.
            node.targetState = Lifecycle.State.INITIALIZED
        }
    }
}
