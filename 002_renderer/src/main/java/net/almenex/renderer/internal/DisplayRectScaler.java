/*
 * Converts screen rectangles from pixels to dp, using the current display density of the
 * application context.
 */
package net.almenex.renderer.internal;

import android.content.Context;
import android.graphics.Rect;

/**
 * Converts [Rect]s from physical pixels to density-independent pixels (divides by display density).
 */
public final class DisplayRectScaler {
    /**
     * Keeps the application context, so the scaler does not hold on to the context it was given.
     */
    public final Context appContext;

    public final Rect rectBuffer1;
    public final Rect rectBuffer2;
    public final Rect rectBuffer3;
    public final Rect rectBuffer4;
    public final Rect rectBuffer5;
    public final Rect rectBuffer6;
    public final Rect rectBuffer7;
    public final Rect rectBuffer8;

    public DisplayRectScaler(Context context) {
        appContext = context.getApplicationContext();
        rectBuffer1 = new Rect();
        rectBuffer2 = new Rect();
        rectBuffer3 = new Rect();
        rectBuffer4 = new Rect();
        rectBuffer5 = new Rect();
        rectBuffer6 = new Rect();
        rectBuffer7 = new Rect();
        rectBuffer8 = new Rect();
    }

    /** Populates [out] with [rect]'s edges divided by density, rounded to the nearest integer. */
    public final void convertToDp(Rect rect, Rect out) {
        // Density is read on every call, so changed display metrics are picked up. Adding 0.5
        // before the int cast rounds non-negative edges to the nearest value: at density 2.625,
        // left 100 gives 38.1 + 0.5 = 38.6, which is stored as 38.
        float d = appContext.getResources().getDisplayMetrics().density;
        out.set(
                (int) (rect.left / d + 0.5F),
                (int) (rect.top / d + 0.5F),
                (int) (rect.right / d + 0.5F),
                (int) (rect.bottom / d + 0.5F));
    }
}
