/*
 * Reads only static Build fields, so every call in a process returns the same string.
 */
package net.almenex.renderer.internal

import android.os.Build

/**
 * Builds a user agent string from the Android release and the device's manufacturer and model.
 * The manufacturer is prepended unless the model name already starts with it.
 */
internal object UserAgent {
  @JvmStatic
  fun buildUserAgent(): String {
    val manufacturer = Build.MANUFACTURER.orEmpty()
    var model = Build.MODEL.orEmpty()
    // An empty manufacturer always matches here. Manufacturer M with model Z9 becomes "M Z9",
    // while model "M Z9" stays unchanged.
    if (!model.startsWith(manufacturer)) {
      model = "$manufacturer $model"
    }
    return "Mozilla/5.0 (Linux; U; Android ${Build.VERSION.RELEASE}; $model)"
  }
}
