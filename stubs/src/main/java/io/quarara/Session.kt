// Stand-in for the main Quarara.io SDK (not in this repo): a co-browsing session, active until ended.
package io.quarara

class Session {
    var isEnded: Boolean = false
        private set

    fun end() {
        isEnded = true
    }
}
