/*
 * Carries device, screen and SDK values for a config request; the bundle id and os shown by
 * toString are not fields, so equals and hashCode ignore them.
 */
package unnamed

data class ConfigRequestParams(
    val cid: String,
    val sdkVersion: String,
    val deviceName: String,
    val screenOrientation: String,
    val screenWidth: Int,
    val screenHeight: Int
) {
    // app bundle id and os are fixed values
    override fun toString(): String =
        "ConfigRequestParams(cid=$cid, appBundleId=com.example.test, os=android, sdkVersion=$sdkVersion, " +
            "deviceName=$deviceName, screenOrientation=$screenOrientation, screenWidth=$screenWidth, " +
            "screenHeight=$screenHeight)"
}
