/*
 * Decides what the system back press does in the interstitial activity. While the countdown still
 * has time left, back is swallowed. After that, the end-card controller may swap in an end card,
 * which moves the activity into its end-card phase. Otherwise the activity finishes.
 */
package unnamed;

import androidx.activity.OnBackPressedCallback;

import net.almenex.renderer.standalone.MNetInterstitialActivity;

public final class BackPressCallback extends OnBackPressedCallback {
    public final MNetInterstitialActivity activity;

    public BackPressCallback(MNetInterstitialActivity activity) {
        // Passing true makes the callback enabled from creation, so it intercepts back presses
        // straight away.
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        // Back is ignored while time remains on the countdown
        if (activity.getRemainingMillis() > 0L || activity.getRemainingMillis() > 0L) return;
        EndCardController ec = activity.endCardController;
        // A missing controller is treated the same as a DISMISS result, so the activity finishes.
        EndCardAction action = ec != null ? ec.swapToEndCard() : EndCardAction.DISMISS;
        if (action == EndCardAction.SWAPPED_TO_ENDCARD) {
            activity.enterEndCardPhase(true);
            return;
        }
        activity.finish();
    }
}
