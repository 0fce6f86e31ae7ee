/*
 * Tests for the redacted() modifier, run on ScreenTest screens without a session. They check the
 * rectangle and window the library reports, clipping by a parent, focus, and how a stopped
 * activity or leaving the composition removes a box.
 */
package io.quarara

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

@OptIn(ExperimentalQuararaIOComposeApi::class)
class RedactedModifierTest : ScreenTest() {

    @Test
    fun redactedComposableIsTrackedAtItsPlaceOnScreenInItsWindow() {
        val view = screen {
            Box(Modifier.fillMaxSize()) {
                // Offset 10, 20 and size 30 by 40 give the rectangle from 10, 20 to 40, 60.
                Box(Modifier.offset(10.dp, 20.dp).size(30.dp, 40.dp).redacted())
            }
        }

        val redactions = sdk.getTrackedRedactions()
        assertEquals(listOf(view.onScreen(10, 20, 40, 60)), redactions.map { it.first })
        assertEquals(view.windowId, redactions.single().second)
    }

    @Test
    fun redactedPartOutsideItsParentIsClippedAndEmptyOnesAreLeftOut() {
        val view = screen {
            Box(Modifier.fillMaxSize()) {
                Box(Modifier.offset(100.dp, 100.dp).size(50.dp)) {
                    // The child spans x 80 to 120 and y 130 to 170 on screen; clipped to its
                    // parent's square from 100 to 150, it becomes 100, 130 to 120, 150.
                    Box(Modifier.offset((-20).dp, 30.dp).size(40.dp).redacted())
                }
                Box(Modifier.offset(200.dp, 10.dp).size(20.dp).redacted())
                // A zero-size box has no area, so it is not reported.
                Box(Modifier.size(0.dp).redacted())
            }
        }

        assertEquals(
            setOf(view.onScreen(100, 130, 120, 150), view.onScreen(200, 10, 220, 30)),
            tracked().toSet()
        )
    }

    @Test
    fun redactedFocusIsReported() {
        val focus = FocusRequester()
        screen {
            Box(Modifier.fillMaxSize()) {
                Box(Modifier.size(20.dp).redacted().focusRequester(focus).focusTarget())
            }
        }
        assertFalse(sdk.isRedactionFocused())

        focus.requestFocus()
        ShadowLooper.idleMainLooper()

        assertTrue(sdk.isRedactionFocused())
    }

    @Test
    fun redactedIsDroppedWhenStoppedAndGoneWhenItLeavesTheComposition() {
        var shown by mutableStateOf(true)
        // Two screens with one redacted box each, so both boxes are tracked at first.
        val stopped = screen { Box(Modifier.fillMaxSize()) { Box(Modifier.size(20.dp).redacted()) } }
        val view = screen { if (shown) Box(Modifier.fillMaxSize()) { Box(Modifier.size(20.dp).redacted()) } }
        assertEquals(2, tracked().size)

        // Stopping an activity takes its lifecycle below STARTED, so its box is dropped while it
        // is still composed.
        stop(stopped)
        assertEquals(listOf(view.onScreen(0, 0, 20, 20)), tracked())

        // Removing the box from the composition detaches its node, which ends its tracking.
        shown = false
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<Any>(), tracked())
    }
}
