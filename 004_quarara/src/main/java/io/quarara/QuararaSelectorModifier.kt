package io.quarara

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@ExperimentalQuararaIOComposeApi
@Composable
public fun Modifier.selector(tag: String? = null, id: String? = null, attributes: Map<String, String>? = null): Modifier {

    val properties = Selector.ViewProperties(tag, id, attributes)

    val redactionSelectorIndex = RedactionComposeImpl.redactionSelectorIndex.value
    // A redacted modifier is returned only when a selector index is set and matches; otherwise the
    // modifier is unchanged.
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

    // Only single-part selectors count, matched with no ancestors, so selectors that need ancestry
    // never match here.
    val isMatching = redactionSelectorIndex
        .possibleMatches(properties.tag, properties.id, properties.attributes)
        .find { selector ->
            selector.parts.size == 1 && selector.matches(properties, emptyList())
        }

    return isMatching != null
}
