// Stand-in for the main Quarara.io SDK (not in this repo): selectors that name views by tag, id and
// attributes, and the index the SDK hands to add-ons.
package io.quarara

/** [parts] are patterns, outermost first; the last one names the view itself. */
class Selector(val parts: List<ViewProperties>) {

    data class ViewProperties(val tag: String?, val id: String?, val attributes: Map<String, String>?) {
        companion object {
            val EMPTY = ViewProperties(null, null, null)

            fun wrap(tag: String?, id: String?, attributes: Map<String, String>?) = ViewProperties(tag, id, attributes)
        }
    }

    /** The last part matches [view] and the earlier parts match some of [parents] (outermost first) in order. */
    fun matches(view: ViewProperties, parents: List<ViewProperties>): Boolean {
        if (parts.isEmpty() || !parts.last().accepts(view)) return false
        var matched = 0
        for (parent in parents) {
            if (matched < parts.size - 1 && parts[matched].accepts(parent)) matched++
        }
        return matched == parts.size - 1
    }
}

/** A part accepts a view when each tag, id and attribute it gives equals the view's. */
internal fun Selector.ViewProperties.accepts(view: Selector.ViewProperties, checkId: Boolean = true): Boolean =
    (tag == null || tag == view.tag)
        && (!checkId || id == null || id == view.id)
        && attributes.orEmpty().all { (key, value) -> view.attributes?.get(key) == value }

class SelectorIndex(private val selectors: List<Selector>) {
    fun isEmpty(): Boolean = selectors.isEmpty()

    /** The selectors whose last part can match a view of this tag and attributes, whatever its id. */
    fun possibleMatches(tag: String?, attributes: Map<String, String>?): List<Selector> =
        selectors.filter { it.parts.lastOrNull()?.accepts(Selector.ViewProperties(tag, null, attributes), false) == true }

    fun possibleMatches(tag: String?, id: String?, attributes: Map<String, String>?): List<Selector> =
        selectors.filter { it.parts.lastOrNull()?.accepts(Selector.ViewProperties(tag, id, attributes)) == true }
}
