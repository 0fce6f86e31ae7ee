// Stand-in for the main Quarara.io SDK (not in this repo): the interface by which the SDK asks an
// add-on what to black out, and the loader with which add-ons register themselves.
package io.quarara

import android.graphics.Rect
import android.view.Display
import android.view.WindowId
import androidx.core.util.Pair

interface RedactionExternal {
    fun show()
    fun hide()
    fun setSession(session: Session?)
    fun getTrackedRedactions(): MutableList<Pair<Rect, WindowId>>
    fun isRedactionFocused(): Boolean
    fun setRedactionIndexes(redacted: SelectorIndex?, unredacted: SelectorIndex?)
    fun collectViewHierarchy(display: Display): List<Pair<String, List<Map<String, Any>>>>
}

object RedactionExternalLoader {
    private val creators = mutableListOf<() -> RedactionExternal>()

    fun add(redactionCreator: () -> RedactionExternal) {
        creators.add(redactionCreator)
    }

    /** What the SDK calls when a session starts: one instance from each registered creator. */
    fun load(): List<RedactionExternal> = creators.map { it() }
}
