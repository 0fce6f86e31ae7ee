package io.quarara

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri

internal class QuararaComposeInitProvider : ContentProvider() {

    /**
     * Both checks run before super.attachInfo, so a wrong manifest authority or a mismatched main
     * SDK aborts app startup before onCreate runs.
     */
    override fun attachInfo(context: Context?, info: ProviderInfo?) {
        checkContentProviderAuthority(info)
        checkQuararaSDKsMismatch()
        super.attachInfo(context, info)
    }

    override fun onCreate(): Boolean {
        // this method is run before android.app.Application.onCreate()
        RedactionExternalLoader.add { RedactionComposeImpl }
        return true
    }

    private fun checkContentProviderAuthority(info: ProviderInfo?) {
        // a missing applicationId leaves the authority built from the library's own package
        if ("io.quarara.cobrowseiocomposeinitprovider" == info?.authority)
            throw IllegalStateException(
                    "Incorrect provider authority in manifest. Most likely due to a missing applicationId " +
                            "variable in application's build.gradle."
            )
    }

    private fun checkQuararaSDKsMismatch() {
        // Either reflection failure means the SDK's version constant cannot be read, and startup
        // stops with an IllegalStateException.
        val version: String = try {
            // read at runtime through reflection
            BuildConfig::class.java.getDeclaredField("QUARARA_VERSION_NAME").get(null) as String
        } catch (exc: IllegalAccessException) {
            throw IllegalStateException("Cannot load the main Quarara.io SDK", exc)
        } catch (exc: NoSuchFieldException) {
            throw IllegalStateException("Cannot load the main Quarara.io SDK", exc)
        }
        // The SDK version must equal this exact string; any difference throws instead of running
        // mismatched modules.
        if ("2.36.1" != version) {
            throw IllegalStateException(
                    String.format(
                            "Found Quarara.io SDK v%s and Quarara.io Compose UI v%s. They must be the same " +
                                    "version.",
                            version,
                            "2.36.1"
                    )
            )
        }
    }

    /**
     * The provider is kept only for its startup hooks, so every data operation returns null or
     * zero.
     */
    override fun query(
            uri: Uri,
            projection: Array<String>?,
            selection: String?,
            selectionArgs: Array<String>?,
            sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
