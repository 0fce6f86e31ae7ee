package io.quarara

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@ExperimentalQuararaIOComposeApi
@Composable
fun Modifier.selector(
        tag: String? = null,
        id: String? = null,
        attributes: Map<String, String>? = null,
): Modifier {

    val view = Selector.ViewProperties(tag, id, attributes)
    val redactionIndex = RedactionComposeImpl.redactionSelectorIndex.value
    if (redactionIndex != null) {
        // Only single-part selectors are considered. Without a loaded index, or with no match, the
        // modifier is returned unchanged.
        val matchingRedactionSelector = redactionIndex.possibleMatches(tag, id, attributes).firstOrNull {
            it.parts.size == 1 && it.matches(view, emptyList())
        }
        if (matchingRedactionSelector != null) {
            return this.redacted()
        }
    }

    return this
}
