/*
 * Tracks the on-screen areas of Compose UI that need redaction and reports them as rectangles with
 * their window ids, and builds a per-display hierarchy of selector nodes with screen-relative
 * geometry. Areas come from two sources: modifier nodes that register through startTracking and
 * stopTracking, and per-id metadata filled by the remember calls under ids from nextQuararaId and
 * removed by forget. The show/hide toggle, the session flag and the selector indexes are held in
 * Compose state so observers see changes, and a change of indexes also invalidates every tracked
 * selector node.
 */
package io.quarara

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.Display
import android.view.View
import android.view.WindowId
import android.view.WindowManager

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.node.requireView
import androidx.compose.ui.node.traverseDescendants
import androidx.compose.ui.unit.IntSize
import androidx.core.util.Pair
import java.util.concurrent.atomic.AtomicInteger

object RedactionComposeImpl : RedactionExternal {
    /**
     * Written only through setState, so show sets it true and hide sets it false.
     */
    val redactionToggleState = mutableStateOf(false)
    /**
     * Keyed by ids from nextQuararaId. An entry is created by the first remember call for an id
     * and lives until forget.
     */
    private val redacted: MutableMap<Int, RedactionComposeMetadata> = mutableMapOf()

    private fun setState(value: Boolean) {
        redactionToggleState.value = value
    }

    private val trackedNodes = mutableSetOf<RedactionOverlayNode>()

    /**
     * Both indexes change together in setRedactionIndexes, and both are cleared to null when
     * setSession finds no active session.
     */
    var redactionSelectorIndex = mutableStateOf<SelectorIndex?>(null)
    var unredactionSelectorIndex = mutableStateOf<SelectorIndex?>(null)

    val hasActiveSession = mutableStateOf(false)

    private val lastGeneratedQuararaId = AtomicInteger(0)
    /**
     * Ids start at 1 and rise by one per call; the atomic increment keeps concurrent callers from
     * receiving the same id.
     */
    fun nextQuararaId() = lastGeneratedQuararaId.incrementAndGet()

    /**
     * getOrPut creates an empty entry on first use, so any remember call for an unknown or already
     * forgotten id brings the entry back.
     */
    private fun metadata(quararaId: Int): RedactionComposeMetadata {
        return redacted.getOrPut(quararaId) { RedactionComposeMetadata() }
    }

    fun rememberPosition(quararaId: Int, positionX: Int, positionY: Int) {
        metadata(quararaId).x = positionX
        metadata(quararaId).y = positionY
    }

    fun rememberSize(quararaId: Int, width: Int, height: Int) {
        metadata(quararaId).width = width
        metadata(quararaId).height = height
    }

    fun rememberWindowId(quararaId: Int, windowId: WindowId) {
        metadata(quararaId).windowId = windowId
    }

    fun rememberActiveness(quararaId: Int, isAlive: Boolean) {
        metadata(quararaId).isActive = isAlive
    }

    fun rememberFocused(quararaId: Int, isFocused: Boolean) {
        // Only a true value creates an entry; false updates an existing entry and otherwise does
        // nothing, so unfocusing a forgotten id does not recreate it.
        if (isFocused) {
            metadata(quararaId).focused = true
        } else {
            redacted[quararaId]?.focused = false
        }
    }

    fun forget(quararaId: Int) {
        redacted.remove(quararaId)
    }

    fun RedactionOverlayNode.startTracking() {
        trackedNodes.add(this)
    }

    fun RedactionOverlayNode.stopTracking() {
        trackedNodes.remove(this)
    }

    override fun show() {
        setState(true)
    }

    override fun hide() {
        setState(false)
    }

    override fun setSession(session: Session?) {
        // A null session and an ended session both count as inactive.
        hasActiveSession.value = session != null && !session.isEnded

        if (!hasActiveSession.value) {
            // Without an active session the selector indexes are cleared
            setRedactionIndexes(null, null)
        }
    }

    /**
     * Tracked nodes come first, followed by metadata entries. A node at screen position (10.7,
     * 20.2) with size 100x50 gives Rect(10, 20, 110, 70), because toInt truncates the fractional
     * part.
     */
    override fun getTrackedRedactions(): MutableList<Pair<Rect, WindowId>> {
        return trackedNodes.filter {
            it.isAttached
                    && it.needsRedactionOverlay()
                    && it.size != IntSize.Zero
                    && it.targetState.isVisible()
                    && it.windowId != null
        }.map {
            val x = it.positionOnScreen.x.toInt()
            val y = it.positionOnScreen.y.toInt()

            val r = Rect(
                x, y,
                x + it.size.width,
                y + it.size.height
            )
            Pair(r, it.windowId!!)
        }.plus(
            // skip inactive, empty or missing windowId redactions
            redacted.filter {
                // A metadata entry is reported only if it is active, has a positive width and
                // height, and has a window id; otherwise it is skipped even though it stays in the
                // map.
                it.value.isActive
                        && it.value.width > 0
                        && it.value.height > 0
                        && it.value.windowId != null
            }.map {
                Pair(
                        Rect(
                                it.value.x,
                                it.value.y,
                                it.value.x + it.value.width,
                                it.value.y + it.value.height
                        ),
                        it.value.windowId!!
                )
            }
        ).toMutableList()
    }

    override fun isRedactionFocused(): Boolean {
        // True if any attached tracked node that needs an overlay is focused, or if any metadata
        // entry is marked focused.
        return trackedNodes.any { it.isFocused && it.needsRedactionOverlay() && it.isAttached }
                || redacted.any { it.value.focused }
    }

    override fun setRedactionIndexes(redacted: SelectorIndex?, unredacted: SelectorIndex?) {
        // When neither index changed, this returns early, which skips both the state writes and
        // the node invalidation.
        if (redactionSelectorIndex.value == redacted
            && unredactionSelectorIndex.value == unredacted
        ) {
            return
        }

        redactionSelectorIndex.value = redacted
        unredactionSelectorIndex.value = unredacted

        // Only tracked nodes that are SelectorModifierNode instances get invalidated; other
        // tracked nodes are left as they are.
        trackedNodes.filterIsInstance<SelectorModifierNode>().forEach {
            it.invalidateSelectorsState()
        }
    }

    @Suppress("DEPRECATION")
    private fun findDisplay(view: View): Display? {
        // From API 30 the view's own display is used. Older versions fall back to the
        // WindowManager's default display, so there every view matches only the default display.
        return if (Build.VERSION.SDK_INT >= 30) {
            view.context.display
        } else {
            view.context?.getSystemService(Context.WINDOW_SERVICE).let { windowManager ->
                (windowManager as WindowManager).defaultDisplay
            }
        }
    }

    /**
     * Collect a view hierarchy for the given [Display]
     */
    override fun collectViewHierarchy(display: Display): List<Pair<String, List<Map<String, Any>>>> {
        // Unlike getTrackedRedactions, this filter does not check needsRedactionOverlay or size,
        // so nodes that need no redaction still contribute their roots.
        val modifierNodes = trackedNodes.filter {
            it.isAttached
                    && it.targetState.isVisible()
                    && it.windowId != null
        }

        // Nodes are grouped by their host view so the display lookup runs once per view, and
        // distinct collapses nodes that share a root.
        val nodesPerView = modifierNodes.groupBy { node -> node.requireView() }
        val rootsPerView = nodesPerView.mapValues { entry ->
            entry.value.mapNotNull { it.getRoot() }
                .distinct() // Not all nodes will be the root, but find the root at the bottom of the recursive chain
        }

        val displayRoots = rootsPerView.filter { (view, _) ->
            findDisplay(view)?.displayId == display.displayId
        }.flatMap { it.value }

        if (displayRoots.isEmpty()) return emptyList()
        // Node geometry is divided by the display's pixel size in nodeAsMap. For example, x = 540
        // on a 1080-pixel-wide display becomes 0.5.
        val metrics = DisplayScaling.getMetrics(display)
        val totalWidth = metrics.widthPixels.toFloat()
        val totalHeight = metrics.heightPixels.toFloat()

        return displayRoots.map { root ->
            val id = "Compose_${root.viewId}"
            val nodes = mutableListOf<Map<String, Any>>()
            nodes.add(nodeAsMap(totalWidth, totalHeight, root))

            // Only SelectorModifierNode descendants are added after the root, and the traversal
            // never stops early.
            root.traverseDescendants(TRAVERSAL_SELECTOR_NODE_KEY) { node ->
                if (node is SelectorModifierNode) {
                    nodes.add(nodeAsMap(totalWidth, totalHeight, node))
                }

                TraversableNode.Companion.TraverseDescendantsAction.ContinueTraversal
            }

            Pair<String, List<Map<String, Any>>>(id, nodes)
        }
    }

    private fun unrestrictedAttributes(viewProperties: Selector.ViewProperties): Map<String, String> {
        // contentDescription is always removed, and null attributes yield an empty map.
        val restrictedAttributes = setOf("contentDescription")
        return viewProperties.attributes?.filterKeys { it !in restrictedAttributes } ?: emptyMap()
    }

    private fun nodeAsMap(
        totalWidth: Float,
        totalHeight: Float,
        node: SelectorModifierNode
    ): Map<String, Any> {
        val id = "Compose_${node.viewId}"
        val tagName = node.properties.tag ?: ""

        val x = node.positionOnScreen.x / totalWidth
        val y = node.positionOnScreen.y / totalHeight
        val width = node.size.width / totalWidth
        val height = node.size.height / totalHeight
        // View Hierarchy does not send visibility

        return mapOf(
            "id" to id,
            "tagName" to tagName,
            "attributes" to unrestrictedAttributes(node.properties),
            "x" to x,
            "y" to y,
            "width" to width,
            "height" to height,
            "childNodes" to node.childIDs().map { "Compose_${it}" }
        )
    }
}
