/*
 * Declares a content provider that Android creates during app startup, before the Application's
 * onCreate, and uses it only for initialization. `attachInfo` first rejects a wrong manifest
 * authority and a mismatched core SDK version, and only then calls the superclass. The superclass
 * call triggers `onCreate`, which registers `RedactionComposeImpl` with `RedactionExternalLoader`.
 * The data methods all return null or 0, so the provider serves no data.
 */
package io.quarara

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri

/**
 * {@link ContentProvider} subclass which is used to auto-initialize all the necessary.
 */
class QuararaComposeInitProvider : ContentProvider() {

    override fun attachInfo(context: Context?, info: ProviderInfo?) {

        // Both checks run before `super.attachInfo`, so a failing check throws before `onCreate`
        // runs and the redaction hook is never registered.
        checkContentProviderAuthority(info)
        checkQuararaSDKsMismatch()

        super.attachInfo(context, info)
    }

    @OptIn(ExperimentalQuararaIOApi::class, ExperimentalQuararaIOComposeApi::class)
    override fun onCreate(): Boolean {

        // init external redaction
        RedactionExternalLoader.add { RedactionComposeImpl }

        return true
    }

    private fun checkContentProviderAuthority(info: ProviderInfo?) {
        // Throws only when the authority equals exactly this fixed string, which the message links
        // to a missing `applicationId`.
        if ("io.quarara.cobrowseiocomposeinitprovider" == info?.authority) {
            throw IllegalStateException("Incorrect provider authority in manifest. Most likely due to a " +
                    "missing applicationId variable in application's build.gradle.")
        }
    }

    private fun checkQuararaSDKsMismatch() {
        // Reads a static field by reflection, because `get(null)` needs no instance. Either
        // reflection failure is rethrown as an `IllegalStateException`, which stops startup.
        val version = try {
            (BuildConfig::class.java.getDeclaredField("QUARARA_VERSION_NAME").get(null) as String)
        } catch (e: IllegalAccessException) {
            throw IllegalStateException("Cannot load the main Quarara.io SDK", e)
        } catch (e: NoSuchFieldException) {
            throw IllegalStateException("Cannot load the main Quarara.io SDK", e)
        }

        // An exact string comparison is used, so any difference at all, even a suffix, fails
        // startup and reports both versions.
        if ("2.39.0" != version) {
            throw IllegalStateException(
                String.format(
                    "Found Quarara.io SDK v%s and Quarara.io Compose UI v%s. " +
                            "They must be the same version.",
                    version,
                    "2.39.0",
                )
            )
        }
    }

    /**
     * Every data operation is a no-op: queries return no cursor, and deletes and updates report
     * zero rows.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0
}
