/*
 * A one-shot layout listener that, on the first layout pass, converts the overlay's pixel height
 * to dp and passes it to setupCtaDelayed.
 */
package unnamed

import android.content.Context
import android.view.View

internal class DpHeightLayoutListener(
    val context: Context,
    val heightView: AdOverlayView,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Removing the listener first stops later layouts from setting up the CTA again.
        v.removeOnLayoutChangeListener(this)
        val heightDp =
            (heightView.height / context.resources.displayMetrics.density)
                .toInt()
        heightView.setupCtaDelayed(heightDp)
    }
}
