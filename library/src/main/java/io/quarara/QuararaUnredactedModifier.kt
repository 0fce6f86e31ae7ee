/*
 * Adds an unredacted element to the chain.
 */
package io.quarara

import androidx.compose.ui.Modifier

fun Modifier.quararaUnredacted(): Modifier = this.then(UnredactedModifierElement())
