/*
 * Base class for the library's tests. Before each test the provider is created as at app start,
 * the newest registered RedactionExternal becomes sdk, and sdk is reset to hidden with no session.
 * Tests build screens with screen, each a ComposeView in its own resumed activity, and read
 * rectangles, pixels and semantics through the helpers. All activities are closed after each test.
 */
package io.quarara

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.getAllSemanticsNodes
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Test helper: the library registered by its provider as Android starts it, and Compose screens
 * run in an activity as an app runs them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    lateinit var sdk: RedactionExternal
    /**
     * Kept so closeScreens can end each activity and stop can find one by its view.
     */
    private val screens = mutableListOf<ActivityController<ComponentActivity>>()

    @Before
    fun registerLibrary() {
        Robolectric.buildContentProvider(QuararaComposeInitProvider::class.java)
            .create("com.example.shop.cobrowseiocomposeinitprovider")
        // Every test registers again, so the last entry is the one this test's provider added.
        sdk = RedactionExternalLoader.load().last()
        // The registered object lives for the whole process, so hiding it and clearing the session
        // keep state from earlier tests out.
        sdk.hide()
        sdk.setSession(null)
    }

    @After
    fun closeScreens() {
        // The lifecycle steps run in the order an app goes through them.
        screens.forEach { it.pause().stop().destroy() }
        ShadowLooper.idleMainLooper()
    }

    fun screen(content: @Composable () -> Unit): ComposeView {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        screens.add(controller)
        val view = ComposeView(controller.get()).apply { setContent(content) }
        controller.get().setContentView(view)
        // Runs composition, layout and posted work before the view is returned.
        ShadowLooper.idleMainLooper()
        return view
    }

    fun stop(view: ComposeView) {
        // A view's context is the activity it was built with, which picks out its controller.
        screens.first { it.get() == view.context }.pause().stop()
        ShadowLooper.idleMainLooper()
    }

    /** A rectangle of the view in screen pixels. */
    fun ComposeView.onScreen(left: Int, top: Int, right: Int, bottom: Int): Rect {
        val location = IntArray(2).also { getLocationOnScreen(it) }
        // Moves the view-relative rectangle by the view's position on screen.
        return Rect(left, top, right, bottom).apply { offset(location[0], location[1]) }
    }

    fun tracked(): List<Rect> = sdk.getTrackedRedactions().map { it.first }

    fun ComposeView.pixel(x: Int, y: Int): Int {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap.getPixel(x, y)
    }

    /** The Quarara properties of each semantics node that has some, by key name. */
    fun ComposeView.selectorSemantics(): List<Map<String, Any?>> =
        (getChildAt(0) as RootForTest).semanticsOwner.getAllSemanticsNodes(false)
            .map { node -> node.config.filter { it.key.name.startsWith("QuararaSelector") }.associate { it.key.name to it.value } }
            .filter { it.isNotEmpty() }

    /**
     * Each list of parts becomes one Selector, in the given order.
     */
    fun index(vararg selectors: List<Selector.ViewProperties>) = SelectorIndex(selectors.map { Selector(it) })

    fun part(tag: String? = null, id: String? = null, attributes: Map<String, String>? = null) =
        Selector.ViewProperties(tag, id, attributes)
}
