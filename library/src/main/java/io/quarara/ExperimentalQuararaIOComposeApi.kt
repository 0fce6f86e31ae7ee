/*
 * Declares an opt-in marker: code using APIs marked with it fails to compile unless it opts in.
 */
package io.quarara

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.BINARY)
@RequiresOptIn(
    message = "Quarara.io Compose redaction is experimental. APIs may change or be removed without a warning.",
    level = RequiresOptIn.Level.ERROR
)
annotation class ExperimentalQuararaIOComposeApi
