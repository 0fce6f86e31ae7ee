/*
 * Mutable bounds, an optional window id and two flags, all defaulting to zero, null or false.
 */
package io.quarara

import android.view.WindowId

internal data class RedactionComposeMetadata(
    var x: Int = 0,
    var y: Int = 0,
    var width: Int = 0,
    var height: Int = 0,
    var windowId: WindowId? = null,
    var isActive: Boolean = false,
    var focused: Boolean = false
)
