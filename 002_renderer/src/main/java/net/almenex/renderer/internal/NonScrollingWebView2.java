/*
 * WebView that cannot scroll. Over-scroll requests report that nothing happened, scrollTo ignores
 * positions and computeScroll skips animated scroll steps, so the content keeps its initial
 * position.
 */
package net.almenex.renderer.internal;

import android.content.Context;
import android.webkit.WebView;

public final class NonScrollingWebView2 extends WebView {
    public NonScrollingWebView2(Context context) {
        super(context);
    }
    @Override
    public final boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return false;
    }
    @Override
    public final void scrollTo(int x, int y) {
    }
    @Override
    public final void computeScroll() {
    }
}
