// Stand-in for the main Quarara.io SDK (not in this repo): the real size of a display in pixels.
package io.quarara

import android.util.DisplayMetrics
import android.view.Display

object DisplayScaling {
    @Suppress("DEPRECATION")
    fun getMetrics(display: Display): DisplayMetrics = DisplayMetrics().also { display.getRealMetrics(it) }
}
