/*
 * WebView with scrolling disabled: overscroll is refused, and scrollTo and computeScroll do
 * nothing, so the page never moves from its offset.
 */
package unnamed;

import android.content.Context;
import android.webkit.WebView;

public final class StaticWebView extends WebView {

   public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

      return false;

   }

   public void scrollTo(int x, int y) {

   }

   public void computeScroll() {
   }

   public StaticWebView(Context context) {
      super(context);
   }
}
