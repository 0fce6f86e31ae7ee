/*
 * Registers the closest enclosing selector node with UnredactionStateManager on attach and removes
 * it on detach.
 */
package io.quarara

import androidx.compose.ui.Modifier

/**
 * Marks the closest enclosing selector node unredacted while attached.
 */
internal class UnredactedModifierNode : Modifier.Node() {
  /**
   * Null when no selector node encloses this one; nothing is registered then.
   */
  private var unredacted: SelectorModifierNode? = null

  override fun onAttach() {
    unredacted = getClosestParent()?.also { UnredactionStateManager.rememberUnredactedNode(it) }
  }

  override fun onDetach() {
    unredacted?.let { UnredactionStateManager.forgetUnredactedNode(it) }
    unredacted = null
  }
}
