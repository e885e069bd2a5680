/*
 * Handles system back presses for the browser activity: it steps back through the web history when
 * it can, and otherwise finishes the activity.
 */
package unnamed;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import net.almenex.renderer.creative.browser.MNetBrowserActivity;

public final class BackPressHandler extends OnBackPressedCallback {
   public final MNetBrowserActivity activity;

   public void handleOnBackPressed() {

      WebView w = this.activity.webView;
      if (w != null && w.canGoBack()) {

         // Clears the injection flag and cancels any pending injection task, so script injection
         // can run again on the page reached by going back.
         this.activity.jsInjected = false;
         Runnable r = this.activity.injectRunnable;
         if (r != null) {
            this.activity.handler.removeCallbacks(r);
         }
         w.goBack();
      } else {
         this.activity.finish();
      }
   }

   public BackPressHandler(MNetBrowserActivity activity) {
      super(true);
      this.activity = activity;
   }

}
