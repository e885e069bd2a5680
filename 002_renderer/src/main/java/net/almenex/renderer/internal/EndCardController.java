/*
 * Replaces an interstitial's primary creative with an end card inside a shared FrameLayout.
 * swapToEndCard uses a preloaded CreativeView when one exists, or else builds one from
 * DefaultEndCardSpec. It then removes the primary view, notifies onRemoveEndCard, inserts the end
 * card and reports it through onSwapped. Clicks inside the end card go to onLinkClicked unless the
 * URL is blank.
 */
package net.almenex.renderer.internal;

import android.view.View;
import android.widget.FrameLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import net.almenex.renderer.adapter.DefaultEndCardSpec;
import net.almenex.renderer.logging.MNetLogger;
import net.almenex.renderer.standalone.MNetInterstitialActivity;

public final class EndCardController {
    public final MNetInterstitialActivity activity;
    public final FrameLayout container;
    public final DefaultEndCardSpec spec;
    public final boolean swapEnabled;
    public final Function1 onLinkClicked;
    public final Function1 onSwapped;
    public final Function0 onRemoveEndCard;
    public View primaryCreative;
    /**
     * Non-null once a swap has happened, which stops a second swap.
     */
    public CreativeView endCard;
    /**
     * End card built ahead of time. The first swap consumes and clears it.
     */
    public CreativeView preloadedEndCard;
    public EndCardController(MNetInterstitialActivity activity,FrameLayout container,DefaultEndCardSpec spec,boolean swapEnabled,Function1 onLinkClicked,Function1 onSwapped,Function0 onRemoveEndCard,Function0 onStartEndCard) {
        this.activity = activity;
        this.container = container;
        this.spec = spec;
        this.swapEnabled = swapEnabled;
        this.onLinkClicked = onLinkClicked;
        this.onSwapped = onSwapped;
        this.onRemoveEndCard = onRemoveEndCard;
    }

    public static final Unit handleEndCardClick(EndCardController controller, String url) {
        // Blank URLs are logged and dropped instead of being passed on.
        if (!StringsKt.isBlank(url)) {
            controller.onLinkClicked.invoke(url);
        } else {
            MNetLogger.INSTANCE.d("EndCardController", "End card click ignored \u2014 blank URL");
        }
        return Unit.INSTANCE;
    }

    public final DismissResult swapToEndCard() {
        // When swapping is disabled, or an end card is already showing, the caller is told to
        // dismiss instead.
        if (!this.swapEnabled) {
            return DismissResult.DISMISS;
        }
        if (this.endCard != null) {
            return DismissResult.DISMISS;
        }
        CreativeView creativeView = this.preloadedEndCard;
        if (creativeView == null) {
            creativeView = createEndCard();
        }
        // Cleared so that a preloaded view is never inserted twice.
        this.preloadedEndCard = null;
        MNetLogger.INSTANCE.i("EndCardController", "Swapping primary creative for end card");
        View primary = this.primaryCreative;
        if (primary != null) {
            this.container.removeView(primary);
            // onRemoveEndCard fires only when a primary creative was actually removed from the
            // container.
            this.onRemoveEndCard.invoke();
        }
        this.primaryCreative = null;
        this.endCard = creativeView;
        // MATCH_PARENT in both directions, so the end card fills the container.
        creativeView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Index 0 places the end card beneath any views already in the container.
        this.container.addView(creativeView, 0);
        this.onSwapped.invoke(creativeView);
        return DismissResult.SWAPPED_TO_ENDCARD;
    }

    public final CreativeView createEndCard() {
        // Each call builds a new view, and its clicks are routed through handleEndCardClick.
        return new CreativeView(this.activity, EndCardTemplateBuilder.buildTemplate(this.spec), url -> handleEndCardClick(this, (String) url));
    }
}
