/*
 * Places a close button and a styled skip label into an interstitial's FrameLayout, configured
 * from an options map parsed into InterstitialControls. addCloseButton adds the button invisible
 * and inert; showCloseButton later arms clicks, reveals the button, removes the label and, for
 * rounded layouts, fires onDismissed once. Call addCloseButton before showCloseButton, because a
 * button added afterwards stays invisible. addLabel needs parsed controls and adds at most one
 * label at a time.
 */
package net.almenex.renderer.internal;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.Job;

import net.almenex.renderer.standalone.PodInterstitialActivity;

/**
 * Controls the close button and the skip label of a pod interstitial.
 *
 * Parses InterstitialControls from the options map; without options the
 * close button is enabled at the top right with default sizes.
 */
public final class PodInterstitialOverlay {

    public final PodInterstitialActivity activity;
    public final FrameLayout container;
    public final boolean rounded;
    public final Function0<Void> onClose;
    public final Function0<Void> onDismissed;

    public final InterstitialControls config; // null when the config is empty

    public final boolean enabled;
    public final long delayMillis;
    public final long durationMillis;
    public final String position;
    public final String labelPosition;
    public final int sizeDp;
    public final Stopwatch timerState;

    public ImageView iconView;
    public TextView labelView;
    /**
     * Guards onDismissed so that it fires at most once.
     */
    public boolean shown;
    public Job timerJob;
    /**
     * Set by showCloseButton; until then, clicks on the close button do nothing.
     */
    public boolean closeRequested;

    public PodInterstitialOverlay(
            PodInterstitialActivity activity,
            FrameLayout container,
            Map<String, ?> options,
            boolean rounded,
            Function0<Void> onClose,
            Function0<Void> onDismissed) {
        this.activity = activity;
        this.container = container;
        this.rounded = rounded;
        this.onClose = onClose;
        this.onDismissed = onDismissed;

        // An empty map skips parsing, so every setting below takes its default: enabled, zero
        // delay and duration, top_right for both positions, and a 40dp size.
        this.config = options.isEmpty() ? null : AdConfigParser.parseOptions(options);

        this.enabled = config != null ? config.getBackButtonEnabled() : true;
        this.delayMillis = config != null ? config.getSkipOffsetMs() : 0L;
        this.durationMillis = config != null ? config.getSkipTimerMs() : 0L;
        this.position = config != null && config.getClosePosition() != null ? config.getClosePosition() : "top_right";
        this.labelPosition = config != null && config.getSkipPosition() != null ? config.getSkipPosition() : "top_right";
        // The size is the icon size plus 16dp (an icon of 20dp gives 36dp) and is converted to
        // pixels when the views are built.
        this.sizeDp = (config != null ? config.getCloseButtonIconSizeDp() : 24) + 16;

        this.timerState = new Stopwatch();
    }

    /** Adds the close button, hidden until {@link #showCloseButton()} is called. */
    public final void addCloseButton() {
        if (!this.enabled) {
            return;
        }
        Context context = this.activity;
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.sizeDp, context.getResources().getDisplayMetrics());
        // The click handler checks closeRequested at click time, so the same button becomes live
        // without being rebuilt.
        ImageView button = CloseButtons.createCloseButton(this.activity, size, () -> {
            // Clicks only close once the button has been made available
            if (this.closeRequested) {
                this.onClose.invoke();
            }
            return Unit.INSTANCE;
        });
        FrameLayout.LayoutParams params = PositionLayoutParams.layoutParamsFor(size,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0F, context.getResources().getDisplayMetrics()), this.position);
        // Top-aligned placements get a 28dp top margin in place of whatever
        // PositionLayoutParams.layoutParamsFor set, and the other margins are left alone.
        if ((params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28.0F, context.getResources().getDisplayMetrics());
        }
        button.setLayoutParams(params);
        // INVISIBLE rather than GONE keeps the button's layout slot, so revealing it does not
        // shift other views.
        button.setVisibility(View.INVISIBLE);
        this.iconView = button;
        this.container.addView(button);
    }

    /** Removes the label and makes the close button visible and clickable. */
    public final void showCloseButton() {
        this.closeRequested = true;
        if (this.rounded && !this.shown) {
            this.shown = true;
            this.onDismissed.invoke();
        }
        // The label is detached from whatever parent holds it, and clearing labelView lets a later
        // addLabel add a fresh one.
        TextView label = this.labelView;
        if (label != null) {
            ViewParent parent = label.getParent();
            ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (group != null) {
                group.removeView(label);
            }
        }
        this.labelView = null;
        // iconView is null when the button is disabled or not yet added; in that case only the
        // label is removed.
        ImageView icon = this.iconView;
        if (icon != null) {
            icon.setVisibility(View.VISIBLE);
        }
    }

    /** Adds the label view once, styled from the config. */
    public final void addLabel() {
        InterstitialControls controls = this.config;
        // Without parsed controls no label is shown, and an existing label also makes this call a
        // no-op.
        if (this.labelView != null || controls == null) {
            return;
        }
        Context context = this.activity;
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.sizeDp, context.getResources().getDisplayMetrics());
        int backgroundColor = LayoutUtils.INSTANCE.parseColorOrDefault(controls.getSkipButtonColor(), "#FFFFFF");
        TextView label = new TextView(this.activity);
        label.setTextColor(LayoutUtils.INSTANCE.parseColorOrDefault(controls.getSkipTextColor(), "#FFFFFF"));
        GradientDrawable background = new GradientDrawable();
        // Rounded labels use a corner radius far larger than any label height, which draws a pill
        // shape; otherwise the background is an oval.
        if (this.rounded) {
            background.setShape(GradientDrawable.RECTANGLE);
            background.setCornerRadius(9999.0F);
            background.setColor(backgroundColor);
        } else {
            background.setShape(GradientDrawable.OVAL);
            background.setColor(backgroundColor);
        }
        label.setBackground(background);
        label.setElevation((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0F, label.getContext().getResources().getDisplayMetrics()));
        label.setTextSize(14.0F);
        label.setGravity(Gravity.CENTER);
        // Rounded labels get 12dp side padding and at least the button's width, and they later
        // switch to WRAP_CONTENT so they grow with the text.
        if (this.rounded) {
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0F, label.getContext().getResources().getDisplayMetrics());
            label.setPadding(padding, 0, padding, 0);
            label.setMinWidth(size);
        }
        // Non-rounded labels sit at the close button's position, where the button appears once the
        // label is removed.
        String labelGravity = this.rounded ? this.labelPosition : this.position;
        FrameLayout.LayoutParams params = PositionLayoutParams.layoutParamsFor(size,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0F, context.getResources().getDisplayMetrics()), labelGravity);
        if ((params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28.0F, context.getResources().getDisplayMetrics());
        }
        if (this.rounded) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        label.setLayoutParams(params);
        this.labelView = label;
        this.container.addView(label);
    }
}
