/*
 * After a 200 ms delay, refreshes visibility and writes the given pixel bounds into the tracker's
 * shared rect buffers, passing each through convertToDp into its partner buffer, then publishes a
 * RectHolder snapshot through connectionState.
 */
package net.almenex.renderer.internal

import android.graphics.Rect
import kotlinx.coroutines.delay

internal class LayoutUpdater(
    private val viewModel: ViewVisibilityTracker,
    private val left: Int,
    private val top: Int,
    private val right: Int,
    private val bottom: Int,
) {
    suspend fun update() {
        delay(200L)
        viewModel.updateVisibility()
        val rect = Rect(left, top, right, bottom)
        val w = rect.width()
        val h = rect.height()
        val holder = viewModel.connectivityMonitor
        holder.rectBuffer5.set(left, top, left + w, top + h)
        holder.convertToDp(holder.rectBuffer5, holder.rectBuffer6)
        // This pair is filled only on the first update, while observing is still false, so it
        // keeps the first bounds.
        if (!viewModel.observing) {
            holder.rectBuffer7.set(left, top, left + w, top + h)
            holder.convertToDp(holder.rectBuffer7, holder.rectBuffer8)
            viewModel.observing = true
        }
        holder.rectBuffer3.set(left, top, left + w, top + h)
        holder.convertToDp(holder.rectBuffer3, holder.rectBuffer4)
        // This pair holds only the size anchored at the origin; bounds 10,20,110,70 give
        // 0,0,100,50.
        holder.rectBuffer1.set(0, 0, w, h)
        holder.convertToDp(holder.rectBuffer1, holder.rectBuffer2)
        viewModel.connectionState.value = RectHolder(holder)
    }
}
