package io.quarara

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.traverseAncestors

internal fun Modifier.Node.allParents(): Set<SelectorModifierNode> {
  val rvalue = mutableSetOf<SelectorModifierNode>()
  // Only an attached node has ancestors to walk; otherwise the result is empty.
  if (isAttached) {
    traverseAncestors("io.quarara.TRAVERSAL_SELECTOR_NODE_KEY") {
      if (it is SelectorModifierNode) {
        rvalue.add(it)
      }
      // Returning true continues up to the root.
      true
    }
  }
  return rvalue
}

internal fun SelectorModifierNode.getSubtreeUpTo(upTo: Modifier.Node): List<SelectorModifierNode> {
  val rvalue = mutableListOf<SelectorModifierNode>()
  rvalue.add(this)
  // The result always starts with this node, then its ancestors from nearest outward.
  if (this == upTo) return rvalue

  if (isAttached) {
    traverseAncestors("io.quarara.TRAVERSAL_SELECTOR_NODE_KEY") {
      if (it is SelectorModifierNode) {
        rvalue.add(it)
      }
      // upTo, when it is a SelectorModifierNode, is added before this stops the walk; if it is
      // never reached, the walk runs to the root.
      it != upTo
    }
  }
  return rvalue
}

internal fun SelectorModifierNode.getClosestMatching(
  predicate: (SelectorModifierNode) -> Boolean,
): SelectorModifierNode? {
  return if (predicate(this)) this else getClosestParentMatching(predicate)
}

private fun Modifier.Node.getClosestParentMatching(
  predicate: (SelectorModifierNode) -> Boolean,
): SelectorModifierNode? {
  var rvalue: SelectorModifierNode? = null

  if (isAttached) {
    traverseAncestors("io.quarara.TRAVERSAL_SELECTOR_NODE_KEY") {
      if (it is SelectorModifierNode && predicate(it)) {
        rvalue = it
        // Stop at the nearest matching ancestor.
        false
      } else {
        true
      }
    }
  }

  return rvalue
}

internal fun Modifier.Node.getClosestParent(): SelectorModifierNode? {
  var rvalue: SelectorModifierNode? = null

  if (isAttached) {
    traverseAncestors("io.quarara.TRAVERSAL_SELECTOR_NODE_KEY") {
      if (it is SelectorModifierNode) {
        rvalue = it
        false
      } else {
        true
      }
    }
  }

  return rvalue
}
