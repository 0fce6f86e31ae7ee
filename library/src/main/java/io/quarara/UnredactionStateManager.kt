/*
 * Walks the ancestor chain of selector nodes and tracks which ones selectors marked redacted or
 * unredacted, so getRedactedBy can decide whose overlay hides a given node. SelectorModifierNode
 * adds and removes itself in the two sets as its cached match changes.
 */
package io.quarara

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.traverseAncestors

/**
 * Returning true continues the walk, so every selector ancestor is collected; a detached node
 * yields an empty set.
 */
internal fun Modifier.Node.allParents(): Set<SelectorModifierNode> {
  val rvalue = mutableSetOf<SelectorModifierNode>()
  if (isAttached) {
    traverseAncestors(TRAVERSAL_SELECTOR_NODE_KEY) {
      if (it is SelectorModifierNode) {
        rvalue.add(it)
      }
      true
    }
  }
  return rvalue
}

/**
 * Starts with this node and goes upward, stopping after upTo is added; if upTo is never met, all
 * ancestors are included, and a detached node yields only itself.
 */
internal fun SelectorModifierNode.getSubtreeUpTo(upTo: Modifier.Node): List<SelectorModifierNode> {
  val rvalue = mutableListOf<SelectorModifierNode>()
  rvalue.add(this)
  if (this == upTo) return rvalue

  if (isAttached) {
    traverseAncestors(TRAVERSAL_SELECTOR_NODE_KEY) {
      if (it is SelectorModifierNode) {
        rvalue.add(it)
      }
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

/**
 * Returning false stops at the first matching ancestor; the result is null when none matches or
 * the node is detached.
 */
private fun Modifier.Node.getClosestParentMatching(
  predicate: (SelectorModifierNode) -> Boolean,
): SelectorModifierNode? {
  var rvalue: SelectorModifierNode? = null

  if (isAttached) {
    traverseAncestors(TRAVERSAL_SELECTOR_NODE_KEY) {
      if (it is SelectorModifierNode && predicate(it)) {
        rvalue = it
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
    traverseAncestors(TRAVERSAL_SELECTOR_NODE_KEY) {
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

internal object UnredactionStateManager {
  private val redactedNodes = mutableSetOf<SelectorModifierNode>()
  private val unredactedNodes = mutableSetOf<SelectorModifierNode>()

  fun rememberRedactedNode(node: SelectorModifierNode) {
    redactedNodes.add(node)
  }

  fun forgetRedactedNode(node: SelectorModifierNode) {
    redactedNodes.remove(node)
  }

  fun rememberUnredactedNode(node: SelectorModifierNode) {
    unredactedNodes.add(node)
  }

  fun forgetUnredactedNode(node: SelectorModifierNode) {
    unredactedNodes.remove(node)
  }

  fun isUnredactionEmpty(): Boolean = unredactedNodes.isEmpty()

  /**
   * The node whose overlay hides [node], or null: the nearest redacted node at or above it, unless
   * an unredacted node stands between them; when unredacted nodes lie below that redacted node,
   * each selector node not above one of them redacts itself.
   */
  fun getRedactedBy(node: SelectorModifierNode): SelectorModifierNode? {
    // Example: redacted A is above unredacted B, B is above C, and D sits under A beside B. For C,
    // the path C, B, A holds B, giving null. For D, B lies below A but D is not above B, so D
    // redacts itself. For A, A is above B, so null.
    val redactor = node.getClosestMatching { it in redactedNodes } ?: return null
    if (node.getSubtreeUpTo(redactor).any { it in unredactedNodes }) return null
    if (unredactedNodes.none { redactor in it.allParents() }) return redactor
    return if (unredactedNodes.none { node in it.allParents() }) node else null
  }
}
