/*
 * One-shot layout listener. On the first layout change it removes itself, reads the overlay's
 * height and divides it by the display density. It then passes the truncated dp value to
 * setupCta.
 */
package net.almenex.renderer.internal;

import android.content.Context;
import android.view.View;

/**
 * Fires once after the next layout pass and passes the overlay's
 * height, converted to dp, to the CTA setup.
 */
public final class HeightChangeListener implements View.OnLayoutChangeListener {
    public final Context context;
    public final AdOverlayLayout overlay;

    public HeightChangeListener(Context ctx, AdOverlayLayout self) {
        this.context = ctx;
        this.overlay = self;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right,
                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removing itself first keeps later layouts from setting up the CTA again.
        v.removeOnLayoutChangeListener(this);
        int heightPx = this.overlay.getHeight();
        // The cast truncates: 900 px at density 2.625 gives 342.86, so 342 dp.
        int heightDp = (int) (heightPx / this.context.getResources().getDisplayMetrics().density);
        this.overlay.setupCta(heightDp);
    }
}
