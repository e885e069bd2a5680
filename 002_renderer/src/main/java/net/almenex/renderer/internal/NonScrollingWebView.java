/*
 * A WebView whose scroll position stays where it starts.
 */
package net.almenex.renderer.internal;

import android.content.Context;
import android.webkit.WebView;

/** Prevents the web page from causing any scrolling. */
public final class NonScrollingWebView extends WebView {
    public NonScrollingWebView(Context ctx) {
        super(ctx);
    }

    /**
     * Returns false without calling super, so no over-scroll is ever applied.
     */
    @Override
    public final boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return false;
    }

    /**
     * The empty body ignores every scroll request, including requests from the page.
     */
    @Override
    public final void scrollTo(int x, int y) { }

    /**
     * Doing nothing here stops fling and scroller animations from moving the view.
     */
    @Override
    public final void computeScroll() { }
}
