/*
 * Static state for one shared AdChoices icon download: the cached bitmap, the loading flag and the
 * waiting callbacks, guarded by locking INSTANCE.
 */
package net.almenex.renderer.internal

import android.graphics.Bitmap

object AdChoicesIconCache {
    @JvmField var cachedBitmap: Bitmap? = null
    @JvmField var cachedUrl: String? = null
    @JvmField var loading: Boolean = false
    @JvmField val pendingCallbacks = ArrayList<(Bitmap) -> Unit>()
}
