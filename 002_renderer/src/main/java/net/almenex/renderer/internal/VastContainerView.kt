/*
 * A FrameLayout for VAST playback that tracks its own visibility and owns the resources of one
 * playback. Layout passes feed visibleFlow, and its first true value completes loaded with a
 * timestamp. release tears these resources down in a fixed order and ends the scope, which also
 * stops the visibility collection and removes the layout listener.
 */
package net.almenex.renderer.internal

import android.content.Context
import android.os.SystemClock
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import net.almenex.renderer.logging.MNetLogger
import java.io.File

internal class VastContainerView(
    context: Context,
    private val scope: CoroutineScope,
) : FrameLayout(context) {
    /** Emits whether this view is currently visible, updated on each layout pass. */
    val visibleFlow: StateFlow<Boolean> =
        channelFlow {
            val observer =
                ViewTreeObserver.OnGlobalLayoutListener {
                    // Visible means VISIBLE, non-zero alpha and a non-empty size. The value is
                    // re-evaluated only on a global layout, so a change without a layout pass
                    // shows up at the next one.
                    trySend(visibility == VISIBLE && alpha > 0f && width > 0 && height > 0)
                }
            viewTreeObserver?.addOnGlobalLayoutListener(observer)
            awaitClose { viewTreeObserver?.removeOnGlobalLayoutListener(observer) }
        }.conflate().distinctUntilChanged()
            .flowOn(Dispatchers.Main)
            .stateIn(scope, SharingStarted.Eagerly, false)

    /** Completes with [SystemClock.elapsedRealtime] as soon as the view is first visible. */
    val loaded = CompletableDeferred<Long>()

    /**
     * This block must come after visibleFlow and loaded, since initialisers run in declaration
     * order and the block uses both.
     */
    init {
        scope.launch { visibleFlow.first { it }; loaded.complete(SystemClock.elapsedRealtime()) }
    }

    var player: VideoPlayer? = null
    var cachedMediaFile: File? = null
    var onCleanup: (() -> Unit)? = null

    /** Runs the cleanup callback, destroys the player, deletes the cached media file
     *  and cancels the scope. */
    fun release() {
        // A second call to release is harmless because the callback, player and file are already
        // cleared, leaving only a repeated scope cancel, which has no further effect.
        onCleanup?.invoke()
        onCleanup = null

        // Destroy player
        player?.destroy()
        player = null

        // Delete cached media file
        cachedMediaFile?.let { file ->
            if (file.exists()) {
                file.delete()
                MNetLogger.d("VastContainer", "Deleted cached media: ${file.name}")
            }
        }
        cachedMediaFile = null

        // Cancel scope last
        scope.cancel()
    }
}
