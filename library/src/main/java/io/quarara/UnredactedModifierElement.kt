/*
 * Creates a stateless UnredactedModifierNode; all instances are equal with one fixed hash, so
 * Compose keeps the existing node and update has nothing to change.
 */
package io.quarara

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

internal class UnredactedModifierElement : ModifierNodeElement<UnredactedModifierNode>() {
  override fun create(): UnredactedModifierNode = UnredactedModifierNode()

  override fun equals(other: Any?): Boolean = other is UnredactedModifierElement

  override fun hashCode(): Int = 833619

  override fun update(node: UnredactedModifierNode) {}

  override fun InspectorInfo.inspectableProperties() {
    name = "quararaUnredactedModifierNode"
  }
}
