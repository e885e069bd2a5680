/*
 * Back-press callback, enabled from construction, that collapses the given handler instead of
 * letting the default back navigation run.
 */
package unnamed;

import androidx.activity.OnBackPressedCallback;

public final class DismissBackCallback extends OnBackPressedCallback {
   public final MraidCollapseHandler handler;

   public void handleOnBackPressed() {

      this.handler.collapse();

   }

   public DismissBackCallback(MraidCollapseHandler handler) {

      super(true);
      this.handler = handler;

   }

}
