/*
 * Element that creates a RedactedModifierNode with the attach callback and, on recomposition,
 * passes the callback to the existing node rather than creating a new one.
 */
package io.quarara

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

internal data class RedactedModifierElement(
    private val onAttached: (RedactionOverlayNode) -> Unit
) : ModifierNodeElement<RedactedModifierNode>() {

    override fun create(): RedactedModifierNode = RedactedModifierNode(onAttached)

    override fun update(node: RedactedModifierNode) {
        node.update(onAttached)
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "quararaRedactedModifierNode"
    }
}
