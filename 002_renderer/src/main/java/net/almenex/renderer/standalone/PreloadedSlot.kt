package net.almenex.renderer.standalone

import androidx.annotation.RestrictTo
import net.almenex.renderer.internal.InterstitialRenderHandle

/**
 * One prepared pod step: [handle] is the slot's render handle once the slot is LOADED (null
 * while pending, after a failure, or after [PodPreloader.destroy]); [channel] is the slot's
 * callback channel.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class PreloadedSlot(
    @Volatile var handle: InterstitialRenderHandle?,
    val channel: PodSlotChannel,
)
