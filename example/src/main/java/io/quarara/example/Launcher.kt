/*
 * Runs the example under Robolectric as a JUnit test and prints the library's report. run creates
 * the library's provider as Android would at start-up and opens ExampleActivity. It takes the one
 * registered redaction implementation and starts a session with redaction and unredaction indexes.
 * It then shows redaction, draws a frame and prints the tracked rectangles, the focus flag and
 * each display root's selector hierarchy. main runs the test from a plain program.
 */
package io.quarara.example

import android.graphics.Bitmap
import android.graphics.Canvas
import io.quarara.QuararaComposeInitProvider
import io.quarara.RedactionExternalLoader
import io.quarara.Selector
import io.quarara.SelectorIndex
import io.quarara.Session
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import kotlin.system.exitProcess

/**
 * Plays Android's part (the library's provider as its manifest declares it, then the activity) and
 * the main SDK's, through the stand-in in stubs/, and prints what the library reports.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Launcher {
    @Test
    fun run() {
        // The authority must begin with an application id; as the provider's tests show, the
        // library's own package alone is refused.
        Robolectric.buildContentProvider(QuararaComposeInitProvider::class.java)
            .create("io.quarara.example.cobrowseiocomposeinitprovider")
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()

        // single() throws unless exactly one implementation is registered.
        val redaction = RedactionExternalLoader.load().single()
        // Tracking starts only once a session is set.
        redaction.setSession(Session())
        redaction.setRedactionIndexes(
            SelectorIndex(listOf(
                Selector(listOf(Selector.ViewProperties("Iban", null, null))),
                Selector(listOf(Selector.ViewProperties("Cvv", null, null))),
                Selector(listOf(Selector.ViewProperties("Login", null, null))),
            )),
            SelectorIndex(listOf(
                Selector(listOf(Selector.ViewProperties("Login", null, null), Selector.ViewProperties("Email", null, null))),
            )),
        )
        redaction.show()
        // Runs the work posted to the main looper before the frame is drawn.
        ShadowLooper.idleMainLooper()
        // A frame, as the device draws one: Compose lays out what changed.
        val decor = activity.window.decorView
        decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))

        println("Tracked redactions:")
        // Only whether a window id was found is printed.
        redaction.getTrackedRedactions().forEach { println("  ${it.first} windowId=${it.second != null}") }
        println("Redaction focused: ${redaction.isRedactionFocused()}")
        println("View hierarchy of display 0:")
        redaction.collectViewHierarchy(activity.display!!).forEach { root ->
            println("  ${root.first}")
            root.second.forEach { println("    $it") }
        }
    }
}

fun main() {
    val result = JUnitCore.runClasses(Launcher::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit code is 1 when any failure was printed.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
