/*
 * Tests for the node-based modifiers quararaSelector, quararaRedacted and quararaUnredacted, each
 * shown on a fresh activity screen from ScreenTest. A test starts a session with a redaction and
 * an optional unredaction SelectorIndex and composes boxes. It then compares the tracked
 * rectangles, semantics, focus, pixels or view hierarchy with what the library reports. Sizes in
 * dp equal pixels on these screens, so a 10.dp box at the origin is expected at onScreen(0, 0, 10,
 * 10).
 */
package io.quarara

import android.graphics.Color as AndroidColor
import android.hardware.display.DisplayManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLooper

@OptIn(ExperimentalQuararaIOComposeApi::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NodeModifierTest : ScreenTest() {
    /**
     * An index with no selectors, for tests where no selector should match.
     */
    private val none = SelectorIndex(emptyList())

    private fun startSession(redacted: SelectorIndex, unredacted: SelectorIndex = none) {
        sdk.setSession(Session())
        sdk.setRedactionIndexes(redacted, unredacted)
    }

    @Test
    fun sessionStartsTrackingOfNodeModifiersAndItsEndClearsTheIndexes() {
        // The indexes are set before any session, so the screen composes but nothing is tracked
        // until a session starts.
        sdk.setRedactionIndexes(index(listOf(part(tag = "Card"))), none)
        val view = screen {
            Box(Modifier.fillMaxSize()) {
                Box(Modifier.size(10.dp).quararaRedacted())
                Box(Modifier.offset(20.dp, 0.dp).size(10.dp).quararaSelector(tag = "Card"))
            }
        }
        assertEquals(emptyList<Any>(), tracked())

        // Setting a session makes nodes that are already composed tracked, once the posted work
        // has run.
        sdk.setSession(Session())
        ShadowLooper.idleMainLooper()
        assertEquals(setOf(view.onScreen(0, 0, 10, 10), view.onScreen(20, 0, 30, 10)), tracked().toSet())

        // Setting null stops all tracking and drops the redaction index.
        sdk.setSession(null)
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<Any>(), tracked())
        assertNull(RedactionComposeImpl.redactionSelectorIndex.value)

        // A session that has already ended counts as no session: passing it clears both indexes
        // that startSession had just set.
        val session = Session()
        startSession(index(listOf(part(tag = "Card"))), none)
        session.end()
        sdk.setSession(session)
        assertNull(RedactionComposeImpl.redactionSelectorIndex.value)
        assertNull(RedactionComposeImpl.unredactionSelectorIndex.value)
    }

    @Test
    fun quararaSelectorCarriesItsSelectorAndIsTrackedWhenTheIndexMatches() {
        // The index part asks only for kind=pin: extra attributes such as testTag don't prevent a
        // match, but kind=pan does.
        startSession(index(listOf(part(tag = "Card", attributes = mapOf("kind" to "pin")))))
        val view = screen {
            Box(Modifier.fillMaxSize()) {
                Box(Modifier.offset(5.dp, 6.dp).size(10.dp).quararaSelector("Card", "c1", mapOf("kind" to "pin", "testTag" to "t")))
                Box(Modifier.offset(50.dp, 6.dp).size(10.dp).quararaSelector("Card", "c2", mapOf("kind" to "pan")))
            }
        }

        val redactions = sdk.getTrackedRedactions()
        assertEquals(listOf(view.onScreen(5, 6, 15, 16)), redactions.map { it.first })
        assertEquals(view.windowId, redactions.single().second)
        // The semantics carry the tag and all attributes in their given order, and no id key.
        assertEquals(
            mapOf("QuararaSelectorTag" to "Card", "QuararaSelectorAttributes" to "[ \"kind\": \"pin\", \"testTag\": \"t\" ]"),
            view.selectorSemantics().first()
        )
    }

    @Test
    fun selectorPartsMatchEnclosingSelectorsAndUnredactionWins() {
        // Form then Password is a two-part selector, reaching p1 and shown inside Form but not p2
        // outside it. The unredaction index also matches shown, and unredaction wins, which leaves
        // only p1.
        startSession(
            index(listOf(part(tag = "Form"), part(tag = "Password"))),
            index(listOf(part(tag = "Password", id = "shown"))),
        )
        val view = screen {
            Box(Modifier.fillMaxSize()) {
                Box(Modifier.size(100.dp).quararaSelector(tag = "Form")) {
                    Box(Modifier.size(10.dp).quararaSelector("Password", "p1"))
                    Box(Modifier.offset(20.dp, 0.dp).size(10.dp).quararaSelector("Password", "shown"))
                }
                Box(Modifier.offset(0.dp, 200.dp).size(10.dp).quararaSelector("Password", "p2"))
            }
        }

        assertEquals(listOf(view.onScreen(0, 0, 10, 10)), tracked())
    }

    @Test
    fun unredactedChildLiftsRedactionFromItsSubtreeAndItsRedactedParent() {
        // Form redacts its whole subtree. Note's unredacted modifier lifts Note, the Hint inside
        // it and Form itself, so only Name at x 0 and Email at x 60 stay tracked.
        startSession(index(listOf(part(tag = "Form"))))
        val view = screen {
            Box(Modifier.fillMaxSize()) {
                Box(Modifier.size(100.dp).quararaSelector(tag = "Form")) {
                    Box(Modifier.size(10.dp).quararaSelector(tag = "Name"))
                    Box(Modifier.offset(20.dp, 0.dp).size(30.dp).quararaSelector(tag = "Note").quararaUnredacted()) {
                        Box(Modifier.size(5.dp).quararaSelector(tag = "Hint"))
                    }
                    Box(Modifier.offset(60.dp, 0.dp).size(10.dp).quararaSelector(tag = "Email"))
                }
            }
        }

        assertEquals(setOf(view.onScreen(0, 0, 10, 10), view.onScreen(60, 0, 70, 10)), tracked().toSet())
    }

    @Test
    fun newIndexesChangeWhatIsTrackedWithoutRecomposing() {
        val cards = index(listOf(part(tag = "Card")))
        startSession(cards)
        val view = screen {
            Box(Modifier.fillMaxSize()) {
                Box(Modifier.size(10.dp).quararaSelector(tag = "Card"))
                Box(Modifier.offset(20.dp, 0.dp).size(10.dp).quararaSelector(tag = "Note"))
            }
        }
        assertEquals(listOf(view.onScreen(0, 0, 10, 10)), tracked())

        // There is no idle step here: a new index changes the tracked set at once, without
        // recomposing.
        sdk.setRedactionIndexes(index(listOf(part(tag = "Note"))), none)
        assertEquals(listOf(view.onScreen(20, 0, 30, 10)), tracked())

        // Setting an equal index twice gives the same result as setting it once.
        sdk.setRedactionIndexes(cards, none)
        sdk.setRedactionIndexes(cards, none)
        assertEquals(listOf(view.onScreen(0, 0, 10, 10)), tracked())
    }

    @Test
    fun aSelectorGivenANewTagNoLongerRedactsByItsOldMatch() {
        // Shown is matched only by the unredaction index, so it is never tracked.
        startSession(index(listOf(part(tag = "Card"))), index(listOf(part(tag = "Shown"))))
        val tag = mutableStateOf("Card")
        val view = screen {
            Box(Modifier.fillMaxSize()) {
                Box(Modifier.size(10.dp).quararaSelector(tag = tag.value))
                Box(Modifier.offset(20.dp, 0.dp).size(10.dp).quararaSelector(tag = "Shown"))
            }
        }
        assertEquals(listOf(view.onScreen(0, 0, 10, 10)), tracked())

        // After the tag becomes Note and recomposition runs, the first box matches nothing.
        tag.value = "Note"
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<Any>(), tracked())
    }

    @Test
    fun nodesAndRedactedComposablesAreReportedTogetherWithTheirFocus() {
        // quararaRedacted and redacted need no index match, so with an empty index both are
        // tracked.
        startSession(none)
        val focus = FocusRequester()
        val view = screen {
            Box(Modifier.fillMaxSize()) {
                Box(Modifier.size(10.dp).quararaRedacted().focusRequester(focus).focusTarget())
                Box(Modifier.offset(20.dp, 0.dp).size(10.dp).redacted())
            }
        }
        assertEquals(setOf(view.onScreen(0, 0, 10, 10), view.onScreen(20, 0, 30, 10)), tracked().toSet())
        assertFalse(sdk.isRedactionFocused())

        focus.requestFocus()
        ShadowLooper.idleMainLooper()
        assertTrue(sdk.isRedactionFocused())
    }

    @Test
    fun showDrawsARedactedNodeBlackAndHideDrawsItsContent() {
        // No session is started here: whether a node is drawn black depends only on show and hide.
        val view = screen {
            Box(Modifier.fillMaxSize()) {
                Box(Modifier.size(20.dp).quararaRedacted().drawBehind { drawRect(Color.Red) })
            }
        }

        sdk.show()
        ShadowLooper.idleMainLooper()
        // (10, 10) lies inside the 20-pixel box, whose red background shows again once hidden.
        assertEquals(AndroidColor.BLACK, view.pixel(10, 10))

        sdk.hide()
        ShadowLooper.idleMainLooper()
        assertEquals(AndroidColor.RED, view.pixel(10, 10))
    }

    @Test
    fun viewHierarchyListsEachRootSelectorWithItsSelectorDescendants() {
        startSession(none)
        val view = screen {
            Box(Modifier.fillMaxSize()) {
                // Form at x 32 on a 320-wide screen, sized 160 by 94 on a 470-high one, gives x
                // 0.1, width 0.5 and height 0.2 as fractions of the screen.
                Box(Modifier.offset(32.dp, 0.dp).size(160.dp, 94.dp).quararaSelector("Form", "f", mapOf("contentDescription" to "x", "role" to "login"))) {
                    Box(Modifier.size(32.dp, 47.dp).quararaSelector(tag = "Name")) {
                        Box(Modifier.size(10.dp).quararaSelector(tag = "Hint"))
                    }
                }
                Box(Modifier.offset(0.dp, 200.dp).size(10.dp).quararaSelector(tag = "Logo"))
            }
        }
        // A zero-size rectangle at the origin gives the ComposeView's own top on screen, so Form's
        // y is that top over the screen height of 470.
        val top = view.onScreen(0, 0, 0, 0).top.toFloat()

        val hierarchy = sdk.collectViewHierarchy(view.display)

        assertEquals(2, hierarchy.size)
        // Each root is a pair of its id and its list of selector nodes, with the root first.
        val (formId, form) = hierarchy[0].first to hierarchy[0].second
        assertEquals(listOf("Form", "Name", "Hint"), form.map { it["tagName"] })
        assertEquals(formId, form[0]["id"])
        // Of the attributes only role remains, and contentDescription is dropped; childNodes lists
        // only direct selector children, so Form names Name and Name names Hint.
        assertEquals(
            mapOf(
                "id" to formId, "tagName" to "Form", "attributes" to mapOf("role" to "login"),
                "x" to 0.1f, "y" to top / 470f, "width" to 0.5f, "height" to 0.2f,
                "childNodes" to listOf(form[1]["id"]),
            ),
            form[0]
        )
        assertEquals(listOf(form[2]["id"]), form[1]["childNodes"])
        // Logo has no selector ancestor, so it forms a second root.
        assertEquals(listOf("Logo"), hierarchy[1].second.map { it["tagName"] })

        // A display showing none of this app's windows reports no roots.
        val otherDisplayId = ShadowDisplayManager.addDisplay("w100dp-h200dp")
        val otherDisplay = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)!!.getDisplay(otherDisplayId)
        assertEquals(emptyList<Any>(), sdk.collectViewHierarchy(otherDisplay))
    }
}
