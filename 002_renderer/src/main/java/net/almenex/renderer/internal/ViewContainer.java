/*
 * Holds a view plus bookkeeping for moving it: its former parent, its layout params and a
 * placeholder.
 */
package net.almenex.renderer.internal;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.ref.WeakReference;

public final class ViewContainer {
    public final View view;
    public WeakReference<ViewGroup> originalParentRef;
    public ViewGroup.LayoutParams originalLayoutParams;
    public View placeholder;
    public boolean released;
    public ViewContainer(View view) {
        this.view = view;
    }
    public final void release() {
        // The flag makes release idempotent, so repeat calls do nothing.
        if (this.released) {
            return;
        }
        this.released = true;
        View view = placeholder;
        if (view != null) {
            ViewParent parent = view.getParent();
            // A placeholder that is detached, or whose parent is not a ViewGroup, is simply
            // dropped.
            ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup)parent : null;
            if (viewGroup != null) {
                viewGroup.removeView(view);
            }
        }
        placeholder = null;
        // The view and its saved layout params are kept. Only the placeholder and the parent link
        // are cleared.
        originalParentRef = null;
    }
}
