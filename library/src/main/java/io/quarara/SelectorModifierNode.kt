/*
 * Attaches a view's tag, id and attributes to a Compose modifier node. It matches them, together
 * with the properties of its selector-node ancestors, against the unredaction and redaction
 * selector indexes and caches the outcome. A match registers the node in UnredactionStateManager,
 * which later decides which node draws the overlay. Attach resets the counter and computes the
 * match, update swaps in new properties and recomputes, and detach clears all node state and
 * unregisters the node. Drawing and overlay checks both go through the same cached calculation,
 * and semantics expose the tag and attributes.
 */
package io.quarara

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.SemanticsModifierNode
import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import java.util.concurrent.atomic.AtomicLong

@OptIn(ExperimentalComposeUiApi::class)
internal class SelectorModifierNode(
  tag: String?,
  id: String?,
  attributes: Map<String, String>?,
  onAttached: (RedactionOverlayNode) -> Unit,
) : RedactionOverlayNode(onAttached), SemanticsModifierNode, TraversableNode {

  /**
   * The key that the library's ancestor and descendant traversals pass, or they would skip this
   * node.
   */
  override val traverseKey: String = TRAVERSAL_SELECTOR_NODE_KEY

  /**
   * Replaced on each update and set to EMPTY on detach; both the selector match and applySemantics
   * read it.
   */
  var properties: Selector.ViewProperties = Selector.ViewProperties.wrap(tag, id, attributes)
    private set

  private var _viewId: Long? = null
  /**
   * Assigned lazily from the shared counter on first read and cleared on detach, so a reattached
   * node gets a fresh number; for example, the first two nodes read get 0 and 1.
   */
  val viewId: Long
    get() = _viewId ?: run {
      val id = globalViewIdCounter.getAndIncrement()
      _viewId = id
      id
    }

  /**
   * The node counts as redacted while this counter is greater than zero.
   */
  internal var isRedactedCounter = 0

  internal val isRedacted: Boolean get() = isRedactedCounter > 0

  /**
   * Cached match result: null means either not yet computed or the indexes are not loaded, while
   * UNSPECIFIED means it was computed and nothing matched.
   */
  private var stateViaSelectors: RedactionState? = null

  override fun onAttach() {
    super.onAttach()
    isRedactedCounter = 0
    calculateSelectors()
  }

  override fun onDetach() {
    super.onDetach()

    _viewId = null
    properties = Selector.ViewProperties.EMPTY
    isRedactedCounter = 0
    stateViaSelectors = null

    // Forgets the node in both sets unconditionally, so the manager keeps no reference to a
    // detached node whatever its cached state was.
    UnredactionStateManager.forgetRedactedNode(this)
    UnredactionStateManager.forgetUnredactedNode(this)
  }

  fun update(
    tag: String?,
    id: String?,
    attributes: Map<String, String>?,
    onAttached: (RedactionOverlayNode) -> Unit,
  ) {
    super.update(onAttached)
    properties = Selector.ViewProperties.wrap(tag, id, attributes)
    // New properties may match differently, so drop the cached result and its registration before
    // matching again.
    invalidateSelectorsState()
  }

  override fun SemanticsPropertyReceiver.applySemantics() {
    properties.tag
      ?.takeIf { it.isNotEmpty() }
      ?.let { SelectorTag to it }
      ?.let { (k, v) -> set(k, v) }

    properties.attributes
      ?.let { attributes -> buildAttributesTag(attributes).takeIf { it.isNotEmpty() } }
      ?.let { v -> set(SelectorAttributes, v) }
  }

  override fun needsRedactionOverlay(): Boolean =
    UnredactionStateManager.run {
      if (isUnredactionEmpty()) {
        // nothing about Unredacted is known. We can redact default on selectors
        // if selectors suggest
        calculateSelectors() == RedactionState.REDACTED
      } else {
        // otherwise only redact when this node is the one that redacts itself
        getRedactedBy(this@SelectorModifierNode) == this@SelectorModifierNode
      }
    }

  override fun performDraw(scope: ContentDrawScope) {
    // refresh the cached selector state before drawing
    calculateSelectors()
    super.performDraw(scope)
  }

  fun invalidateSelectorsState() {
    // Unregister from the set that the cached state was registered in, otherwise the manager would
    // keep a stale entry after rematching.
    when (stateViaSelectors) {
      RedactionState.REDACTED -> UnredactionStateManager.forgetRedactedNode(this@SelectorModifierNode)
      RedactionState.UNREDACTED -> UnredactionStateManager.forgetUnredactedNode(this@SelectorModifierNode)
      else -> {}
    }
    stateViaSelectors = null

    calculateSelectors()
  }

  private fun calculateSelectors(): RedactionState? {
    if (stateViaSelectors != null) {
      return stateViaSelectors
    } else {
      val redactionIndex = RedactionComposeImpl.redactionSelectorIndex.value
      val unredactionIndex = RedactionComposeImpl.unredactionSelectorIndex.value
      // Without both indexes nothing is cached, so the next call tries again.
      if (redactionIndex == null || unredactionIndex == null) {
        stateViaSelectors = null
        return null
      }

      val parentProps = collectParentSelectors().map { it.properties }
      when {
        // Unredaction is tested first, so a node matching both selector sets counts as unredacted.
        isSelectorMatching(properties, parentProps, unredactionIndex) -> {
          UnredactionStateManager.rememberUnredactedNode(this@SelectorModifierNode)
          stateViaSelectors = RedactionState.UNREDACTED
        }
        isSelectorMatching(properties, parentProps, redactionIndex) -> {
          UnredactionStateManager.rememberRedactedNode(this@SelectorModifierNode)
          stateViaSelectors = RedactionState.REDACTED
        }
        else -> {
          stateViaSelectors = RedactionState.UNSPECIFIED
        }
      }
      return stateViaSelectors
    }
  }

  companion object {
    private val globalViewIdCounter = AtomicLong(0)
  }
}
