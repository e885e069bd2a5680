/*
 * Both fields are volatile so other threads can poll them; this class only ever sets tapped to
 * true, and the tap time is wall-clock milliseconds.
 */
package net.almenex.renderer.internal;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * GestureDetector listener that records whether a single tap
 * has been detected and when.
 */
public final class TapTracker extends GestureDetector.SimpleOnGestureListener {

    public volatile boolean tapped = false;
    public volatile long lastTapTime = 0L;

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        tapped = true;
        lastTapTime = System.currentTimeMillis();
        return super.onSingleTapUp(e);
    }
}
