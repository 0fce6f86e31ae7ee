package io.quarara

import android.graphics.Rect
import android.view.WindowId
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.util.Pair
import java.util.concurrent.atomic.AtomicInteger

internal object RedactionComposeImpl : RedactionExternal {

    /**
     * show() and hide() only flip this state.
     */
    val redactionToggleState = mutableStateOf(false)
    /**
     * Keyed by ids from nextQuararaId. An entry is created by the first remember call for an id
     * and lives until forget.
     */
    private val redacted: MutableMap<Int, RedactionComposeMetadata> = mutableMapOf()
    var redactionSelectorIndex: MutableState<SelectorIndex?> = mutableStateOf(null)
    var unredactionSelectorIndex: MutableState<SelectorIndex?> = mutableStateOf(null)

    private val lastGeneratedQuararaId = AtomicInteger(0)
    /**
     * The first id is 1, since the increment happens before returning. Concurrent callers never
     * receive the same id.
     */
    fun nextQuararaId() = lastGeneratedQuararaId.incrementAndGet()

    private fun setState(value: Boolean) {
        redactionToggleState.value = value
    }

    private fun metadata(quararaId: Int): RedactionComposeMetadata {
        return redacted.getOrPut(quararaId) { RedactionComposeMetadata() }
    }

    fun rememberPosition(quararaId: Int, positionX: Int, positionY: Int) {
        metadata(quararaId).x = positionX
        metadata(quararaId).y = positionY
    }

    fun rememberSize(quararaId: Int, width: Int, height: Int) {
        metadata(quararaId).width = width
        metadata(quararaId).height = height
    }

    fun rememberWindowId(quararaId: Int, windowId: WindowId) {
        metadata(quararaId).windowId = windowId
    }

    fun rememberActiveness(quararaId: Int, isAlive: Boolean) {
        metadata(quararaId).isActive = isAlive
    }

    fun rememberFocused(quararaId: Int, isFocused: Boolean) {
        if (isFocused) {
            metadata(quararaId).focused = true
        } else {
            // A plain lookup is used here, so clearing focus on an unknown id does not create an
            // entry.
            redacted[quararaId]?.focused = false
        }
    }

    fun forget(quararaId: Int) {
        redacted.remove(quararaId)
    }

    override fun show() {
        setState(true)
    }

    override fun hide() {
        setState(false)
    }

    override fun getTrackedRedactions(): MutableList<Pair<Rect, WindowId>> {
        // skip inactive, empty or missing windowId redactions
        return redacted.filter {
            it.value.isActive
                    && it.value.width > 0
                    && it.value.height > 0
                    && it.value.windowId != null
        }.map {
            // The rect spans from the top-left corner; x=10, y=20, width=30, height=40 gives
            // Rect(10, 20, 40, 60).
            Pair(
                    Rect(
                            it.value.x,
                            it.value.y,
                            it.value.x + it.value.width,
                            it.value.y + it.value.height
                    ),
                    it.value.windowId!!
            )
        }.toMutableList()
    }

    override fun isRedactionFocused(): Boolean {
        return redacted.any { it.value.focused }
    }

    /**
     * Both indexes are MutableState, so composables reading them, such as Modifier.selector,
     * recompose when they change.
     */
    override fun setRedactionIndexes(redacted: SelectorIndex?, unredacted: SelectorIndex?) {
        redactionSelectorIndex.value = redacted
        unredactionSelectorIndex.value = unredacted
    }
}
