package net.almenex.renderer.internal

/** Parameters for building a config API request. */
data class ConfigRequestParams(
    val cid: String,
    val appBundleId: String,
    val os: String = "android",
    val sdkVersion: String,
    val deviceName: String?,
    val screenOrientation: String?,
    val screenWidth: Int,
    val screenHeight: Int
)
