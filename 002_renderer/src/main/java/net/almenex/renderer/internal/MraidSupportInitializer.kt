/*
 * Tells the page which MRAID features the device supports: sms and tel when an app can open those
 * URL schemes, inline video, and location when a location permission is granted; then, as
 * MraidReadyTask does, the app's orientation and, with that permission, the last known location.
 */
package net.almenex.renderer.internal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

internal object MraidSupportInitializer {
    fun initializeMraidSupport(bridge: MraidBridge, context: Context) {
        // Either fine or coarse location permission counts as granted.
        val hasLocationPermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val supportsSms = MraidAdRenderer.canOpenUrl(context, "sms:")
        val supportsTel = MraidAdRenderer.canOpenUrl(context, "tel:")
        // Order: sms, tel, calendar, storePicture, inlineVideo, location.
        bridge.evaluateJs(
            "mraidbridge.setSupports($supportsSms,$supportsTel,false,false,true,$hasLocationPermission)"
        )
        MraidReadyTask.sendAppOrientationAndLocation(context, bridge, hasLocationPermission)
    }
}
