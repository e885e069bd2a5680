/*
 * One-shot attach listener. On the first attach it unregisters itself from the overlay and applies
 * the root window insets as padding, if they are available. It then requests a fresh insets
 * dispatch.
 */
package net.almenex.renderer.internal;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class AdOverlayInsetsAttachListener implements View.OnAttachStateChangeListener {
    public final AdOverlayLayout overlay;

    public AdOverlayInsetsAttachListener(AdOverlayLayout overlay, AdOverlayLayout owner) {
        this.overlay = overlay;
    }

    public final void onViewAttachedToWindow(View view) {
        this.overlay.removeOnAttachStateChangeListener(this);
        WindowInsetsCompat insets;
        if ((insets = ViewCompat.getRootWindowInsets(view)) != null) {
            this.overlay.applyInsetsPadding(view, insets);
        }

        // Asks the framework to dispatch insets again so updated values also arrive.
        ViewCompat.requestApplyInsets(view);
    }

    public final void onViewDetachedFromWindow(View view) {
    }
}
