package io.quarara

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri

/* ContentProviders are created before Application.onCreate(), so this provider registers the Compose redaction
 * with the main SDK at startup and checks that both SDKs are the same version.
 */
internal class QuararaComposeInitProvider : ContentProvider() {
    /**
     * Both checks run before super.attachInfo, so a bad manifest or version mismatch stops app
     * startup before the provider is attached.
     */
    override fun attachInfo(context: Context?, info: ProviderInfo?) {
        checkContentProviderAuthority(info)
        checkQuararaSDKsMismatch()
        super.attachInfo(context, info)
    }

    @OptIn(ExperimentalQuararaIOComposeApi::class)
    override fun onCreate(): Boolean {
        // Returning true tells Android the provider loaded.
        RedactionExternalLoader.add(redactionCreator = { RedactionComposeImpl })
        return true
    }

    private fun checkContentProviderAuthority(info: ProviderInfo?) {
        // An authority equal to this constant means the manifest produced it without an
        // application id, which the message reports.
        check(EMPTY_APPLICATION_ID_PROVIDER_AUTHORITY != info?.authority) { "Incorrect provider authority in " +
                "manifest. Most likely due to a missing applicationId variable in application's build.gradle." }
    }

    private fun checkQuararaSDKsMismatch() {
        val mainSdkVersion: String
        try {
            // Read by reflection so the main SDK's version is taken at runtime, not inlined at compile time
            mainSdkVersion = BuildConfig::class.java.getDeclaredField("QUARARA_VERSION_NAME").get(null) as String
        }
        catch (ex: IllegalAccessException) {
            // Both reflection failures become IllegalStateException, so startup stops with one
            // message.
            throw IllegalStateException("Cannot load the main Quarara.io SDK", ex)
        }
        catch (ex: NoSuchFieldException) {
            throw IllegalStateException("Cannot load the main Quarara.io SDK", ex)
        }

        // Exact string match: any other version, even a patch difference, fails startup.
        check("2.34.0" == mainSdkVersion) {
            String.format("Found Quarara.io SDK v%s and Quarara.io Compose UI v%s. They must be the same version.",
                mainSdkVersion, "2.34.0") }
    }

    /**
     * This provider serves no data; the data methods do nothing.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}

@Suppress("SpellCheckingInspection")
private const val EMPTY_APPLICATION_ID_PROVIDER_AUTHORITY = "io.quarara.cobrowseiocomposeinitprovider"
