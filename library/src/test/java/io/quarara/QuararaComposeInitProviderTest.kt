/*
 * Tests the start-up provider. A valid authority registers RedactionComposeImpl through
 * RedactionExternalLoader, while a bad authority or a different main SDK version stops start-up
 * with an IllegalStateException.
 */
package io.quarara

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuararaComposeInitProviderTest {

    @Test
    fun startUpRegistersComposeRedactionWithTheMainSdk() {
        // The loader keeps registrations from earlier tests, so only the entries added here are
        // compared.
        val before = RedactionExternalLoader.load().size

        Robolectric.buildContentProvider(QuararaComposeInitProvider::class.java)
            .create("com.example.shop.cobrowseiocomposeinitprovider")

        assertEquals(listOf(RedactionComposeImpl), RedactionExternalLoader.load().drop(before))
    }

    @Test
    fun startUpStopsOnAnAuthorityWithoutApplicationId() {
        val before = RedactionExternalLoader.load().size

        val error = assertThrows(IllegalStateException::class.java) {
            // The authority is the library's own package, as a manifest gives it when no
            // application id is set.
            Robolectric.buildContentProvider(QuararaComposeInitProvider::class.java)
                .create("io.quarara.cobrowseiocomposeinitprovider")
        }

        assertEquals(
            "Incorrect provider authority in manifest. Most likely due to a missing applicationId " +
                "variable in application's build.gradle.", error.message
        )
        // A refused start-up registers nothing.
        assertEquals(before, RedactionExternalLoader.load().size)
    }

    @Test
    fun startUpStopsOnAnotherMainSdkVersion() {
        // The version field is shared by every test in the process, so the finally block restores
        // the value the others expect.
        BuildConfig.QUARARA_VERSION_NAME = "2.40.0"
        try {
            val error = assertThrows(IllegalStateException::class.java) {
                Robolectric.buildContentProvider(QuararaComposeInitProvider::class.java)
                    .create("com.example.shop.cobrowseiocomposeinitprovider")
            }

            assertEquals(
                "Found Quarara.io SDK v2.40.0 and Quarara.io Compose UI v2.39.0. They must be the same version.",
                error.message
            )
        } finally {
            BuildConfig.QUARARA_VERSION_NAME = "2.39.0"
        }
    }
}
