/*
 * Back-press callback, created enabled, that asks its MraidCollapser owner to collapse to its
 * default state on every back press.
 */
package net.almenex.renderer.internal;

import androidx.activity.OnBackPressedCallback;

public final class BackPressCallback extends OnBackPressedCallback {
    public final MraidCollapser owner;

    public BackPressCallback(MraidCollapser owner) {
        super(true);
        this.owner = owner;
    }

    @Override
    public final void handleOnBackPressed() {
        this.owner.collapseToDefault();
    }
}
