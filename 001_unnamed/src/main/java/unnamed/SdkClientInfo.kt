/*
 * Captures the client id and SDK version with the app package name and the default-locale country,
 * which falls back to ZZ when blank.
 */
package unnamed

import android.content.Context
import java.util.Locale

class SdkClientInfo(
    context: Context,
    val cid: String,
    val sdkVersion: String,
) {
    val packageName: String = context.packageName
    val countryCode: String = Locale.getDefault().country.ifBlank { "ZZ" }
}
