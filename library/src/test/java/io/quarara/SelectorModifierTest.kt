/*
 * Tests for selector() and automatedSelector() with a redaction index and no unredaction index,
 * and without a session. They check which boxes a one-part selector tracks, which cases leave a
 * box untracked, what semantics automatedSelector adds, and how a matched box is drawn.
 */
package io.quarara

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@OptIn(ExperimentalQuararaIOComposeApi::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelectorModifierTest : ScreenTest() {

    @Test
    fun selectorMatchedByAOnePartRedactionSelectorIsTracked() {
        sdk.setRedactionIndexes(index(listOf(part(tag = "Card", attributes = mapOf("kind" to "pin")))), null)
        val view = screen {
            Box(Modifier.fillMaxSize()) {
                // The extra attribute x does not prevent the match on kind=pin.
                Box(Modifier.offset(5.dp, 6.dp).size(10.dp).selector("Card", "c1", mapOf("kind" to "pin", "x" to "y")))
            }
        }

        assertEquals(listOf(view.onScreen(5, 6, 15, 16)), tracked())
    }

    @Test
    fun selectorIsUntouchedWithoutIndexOrByOtherOrTwoPartSelectors() {
        // No index, a differing attribute value and a two-part selector each leave the box
        // untracked; selector() is not matched by this two-part selector.
        for (redaction in listOf(
            null,
            index(listOf(part(tag = "Card", attributes = mapOf("kind" to "pan")))),
            index(listOf(part(tag = "Form"), part(tag = "Card"))),
        )) {
            sdk.setRedactionIndexes(redaction, null)
            // Screens from earlier rounds stay open, so each round also checks that none of them
            // is tracked under the new index.
            screen { Box(Modifier.fillMaxSize()) { Box(Modifier.size(10.dp).selector("Card", "c1", mapOf("kind" to "pin"))) } }
            assertEquals(emptyList<Any>(), tracked())
        }
    }

    @Test
    fun automatedSelectorCarriesTagIdAndTestTagInItsSemantics() {
        val view = screen {
            // Only testTag reaches the semantics; color is dropped.
            Box(Modifier.size(10.dp).automatedSelector("Card", "card-1", mapOf("testTag" to "card", "color" to "red")))
        }

        assertEquals(
            listOf(mapOf(
                "QuararaSelectorTag" to "Card",
                "QuararaSelectorId" to "card-1",
                "QuararaSelectorAttributes" to "[ \"testTag\": \"card\" ]",
            )),
            view.selectorSemantics()
        )
    }

    @Test
    fun showDrawsAMatchedAutomatedSelectorBlackAndHideDrawsItsContent() {
        sdk.setRedactionIndexes(index(listOf(part(tag = "Card"))), null)
        val view = screen {
            Box(Modifier.fillMaxSize()) {
                Box(Modifier.size(20.dp).automatedSelector(tag = "Card").drawBehind { drawRect(Color.Red) })
                // Note spans x 30 to 50, so the pixel at 40 stays red while the matched Card at 10
                // turns black.
                Box(Modifier.offset(30.dp, 0.dp).size(20.dp).automatedSelector(tag = "Note").drawBehind { drawRect(Color.Red) })
            }
        }

        sdk.show()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(AndroidColor.BLACK, AndroidColor.RED), listOf(view.pixel(10, 10), view.pixel(40, 10)))

        sdk.hide()
        ShadowLooper.idleMainLooper()
        assertEquals(AndroidColor.RED, view.pixel(10, 10))
    }
}
