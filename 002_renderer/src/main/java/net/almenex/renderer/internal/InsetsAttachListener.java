/*
 * One-shot listener: on the first attach it unregisters itself from the panel, pushes the current
 * root window insets into VideoOverlayView.applyInsetPadding, and requests a fresh insets pass.
 */
package net.almenex.renderer.internal;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Waits for the panel to be attached to the window, then applies insets.
 */
public final class InsetsAttachListener implements View.OnAttachStateChangeListener {
    public final VideoOverlayView panel;

    public InsetsAttachListener(VideoOverlayView panel, VideoOverlayView owner) {
        this.panel = panel;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        panel.removeOnAttachStateChangeListener(this);
        // Root insets can be null, in which case the immediate update is skipped;
        // requestApplyInsets still asks for insets to be dispatched later.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        if (insets != null) {
            VideoOverlayView.applyInsetPadding(view, insets);
        }
        ViewCompat.requestApplyInsets(view);
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {}
}
