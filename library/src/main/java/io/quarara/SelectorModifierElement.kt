/*
 * Creates a SelectorModifierNode from a tag, id, attributes and attach callback, and hands new
 * values to the existing node when the modifier changes.
 */
package io.quarara

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

internal data class SelectorModifierElement(
    private val tag: String?,
    private val id: String?,
    private val attributes: Map<String, String>?,
    private val onAttached: (RedactionOverlayNode) -> Unit,
) : ModifierNodeElement<SelectorModifierNode>() {

    override fun create(): SelectorModifierNode = SelectorModifierNode(tag, id, attributes, onAttached)

    /**
     * Compose calls update when the new element is not equal to the old one; as a data class, any
     * changed field counts, the callback included.
     */
    override fun update(node: SelectorModifierNode) {
        node.update(tag, id, attributes, onAttached)
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "quararaSelectorModifierNode"
    }
}
