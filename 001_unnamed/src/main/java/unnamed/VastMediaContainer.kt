package unnamed

import android.content.Context
import android.widget.FrameLayout
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import net.almenex.renderer.logging.MNetLogger

/**
 * FrameLayout that owns the video player and the cached media file.
 * [release] runs the cleanup callback, destroys the player, deletes the
 * cached file and cancels [scope].
 */
class VastMediaContainer(
    context: Context, val scope: CoroutineScope
) : FrameLayout(context) {
    var player: VideoPlayer? = null
    var cachedMediaFile: File? = null
    var onCleanup: (() -> Unit)? = null

    fun release() {
        // The callback runs before the player and file are released, then is cleared so a second
        // release does not run it again.
        val tracker = onCleanup
        if (tracker != null) {
            tracker()
        }
        onCleanup = null

        player?.destroy()
        player = null
        cachedMediaFile?.let { file ->
            if (file.exists()) {
                file.delete()
                MNetLogger.d(TAG, "Deleted cached media: ${file.name}")
            }
        }
        cachedMediaFile = null
        scope.cancel()

    }

    companion object {
        private const val TAG = "VastContainer"
    }
}
