package io.quarara

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri

/**
 * Provider used only for startup initialisation of the Compose redaction support. It serves no
 * data: query, getType and insert return null, and delete and update report 0 rows.
 */
internal class QuararaComposeInitProvider : ContentProvider() {

    /**
     * Both checks throw before super.attachInfo, so a misconfigured app fails at startup and
     * onCreate never registers redaction.
     */
    override fun attachInfo(context: Context?, info: ProviderInfo?) {
        checkContentProviderAuthority(info)
        checkQuararaSDKsMismatch()
        super.attachInfo(context, info)
    }

    override fun onCreate(): Boolean {
        // Registers the Compose redaction implementation with the loader. Returning true reports
        // that the provider loaded.
        RedactionExternalLoader.add { RedactionComposeImpl }
        return true
    }

    private fun checkContentProviderAuthority(info: ProviderInfo?) {
        // The default authority means the applicationId placeholder was not resolved
        if ("io.quarara.cobrowseiocomposeinitprovider" == info?.authority) {
            throw IllegalStateException("Incorrect provider authority in manifest. Most likely due to a missing applicationId variable in application's build.gradle.")
        }
    }

    private fun checkQuararaSDKsMismatch() {
        val mainSdkVersion = try {
            // Read by reflection from the main SDK's BuildConfig. A missing or inaccessible field
            // is rethrown as IllegalStateException.
            io.quarara.BuildConfig::class.java.getDeclaredField("QUARARA_VERSION_NAME").get(null) as String
        } catch (e: IllegalAccessException) {
            throw IllegalStateException("Cannot load the main Quarara.io SDK", e)
        } catch (e: NoSuchFieldException) {
            throw IllegalStateException("Cannot load the main Quarara.io SDK", e)
        }
        // Only an exact match with this module's version is accepted; any other value, older or
        // newer, fails startup.
        if ("2.33.0" != mainSdkVersion) {
            throw IllegalStateException(
                "Found Quarara.io SDK v%s and Quarara.io Compose UI v%s. They must be the same version.".format(
                    mainSdkVersion,
                    "2.33.0"
                )
            )
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }
}
