/*
 * Sets a layout's background color at once, then may start an asynchronous image download whose
 * drawable replaces that color.
 */
package net.almenex.renderer.internal

import android.widget.FrameLayout
import java.lang.ref.WeakReference
import okhttp3.Request

/**
 * Applies an ad's background color and, if given, loads its background image.
 */
object BackgroundLoader {

    fun setBackgroundAndLoad(target: FrameLayout, colorHex: String, imageUrl: String) {
        target.setBackgroundColor(LayoutUtils.parseColorOrDefault(colorHex, "#FFFFFF"))
        // A blank or whitespace-only URL keeps only the color and starts no request.
        if (imageUrl.isBlank()) {
            return
        }
        // The weak reference lets the layout be garbage collected while the download is still
        // pending.
        val viewRef = WeakReference<FrameLayout>(target)
        val request = Request.Builder().url(imageUrl).build()
        HttpClientFactory.clientLazy.value.newCall(request).enqueue(BackgroundImageCallback(viewRef))
    }
}
