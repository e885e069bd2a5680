/*
 * Pairs a GestureDetector with a TapTracker: callers feed motion events to detector and read taps
 * from gestureListener.
 */
package net.almenex.renderer.internal;

import android.content.Context;
import android.view.GestureDetector;

/**
 * Utility for detecting single-tap gestures.
 */
public final class GestureHelper {
    public final GestureDetector detector;
    public final TapTracker gestureListener;

    public GestureHelper(Context ctx) {
        final Context context = ctx;
        this.gestureListener = new TapTracker();
        GestureDetector detector = new GestureDetector(context, this.gestureListener);
        // With long press disabled, a held touch never becomes a long press.
        detector.setIsLongpressEnabled(false);
        this.detector = detector;
    }

}
