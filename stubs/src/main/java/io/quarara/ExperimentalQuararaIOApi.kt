// Stand-in for the main Quarara.io SDK (not in this repo): its opt-in marker for experimental API.
package io.quarara

@RequiresOptIn(message = "Experimental Quarara.io API.", level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalQuararaIOApi
