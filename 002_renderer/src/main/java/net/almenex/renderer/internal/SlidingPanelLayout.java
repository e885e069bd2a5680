/*
 * Stacks a black video host, a sliding panel below it and a full-size chrome layer, and lets the
 * panel be dragged or tapped between HALF, where it sits below the video, and EXPANDED, where it
 * covers it. onMeasure derives panelOffset, the video height, and onLayout uses it to place the
 * panel. During a drag or a settle animation, layoutPending makes measure and layout put the panel
 * at the top with full height, and translationY alone positions it. applyState ends that mode and
 * commits the new state. The state listener hears each new target before its animation runs.
 */
package net.almenex.renderer.internal;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

import net.almenex.renderer.creative.halfandhalf.HalfAndHalfActivity;

import org.jetbrains.annotations.NotNull;

public final class SlidingPanelLayout extends FrameLayout {
    public final FrameLayout videoHost;
    public final FrameLayout panel;
    public final FrameLayout chrome;
    public final int aspectWidth;
    public final int aspectHeight;
    /**
     * Invoked by settleTo with the target state, only when it differs from the current state.
     */
    public final Function1 stateListener;

    /**
     * Changed only by applyState, so during a settle animation it still holds the old state.
     */
    public PanelState state = PanelState.HALF;
    public int topInset = 0;
    public int bottomInset = 0;
    public int leftPadding = 0;
    public int rightPadding = 0;
    /**
     * Video height in pixels and the panel's distance below topInset in HALF; recomputed on every
     * measure pass.
     */
    public int panelOffset = 0;
    public ValueAnimator animator = null;
    /**
     * Set on touch-down or collapse and cleared by applyState; while set, the panel is laid out at
     * full height from the top.
     */
    public boolean layoutPending = false;

    public VelocityTracker velocityTracker = null;
    /**
     * Raw screen Y at touch-down; each move's translation is measured from it.
     */
    public float touchDownY = 0f;
    public float startTranslation = 0f;
    public final int touchSlop;
    public final int minFlingVelocity;

    /**
     * The activity serves as the Context for all child layouts and for the touch slop and fling
     * thresholds.
     */
    public SlidingPanelLayout(HalfAndHalfActivity activity, int aspectWidth, int aspectHeight, Function1 stateListener) {
        super(activity);
        FrameLayout frameLayout;
        this.aspectWidth = aspectWidth;
        this.aspectHeight = aspectHeight;
        this.stateListener = stateListener;
        frameLayout = new FrameLayout(activity);
        frameLayout.setBackgroundColor(Color.BLACK);
        this.videoHost = frameLayout;
        this.panel = new FrameLayout(activity);
        this.chrome = new FrameLayout(activity);
        final SlidingPanelLayout root = this;
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        this.minFlingVelocity = ViewConfiguration.get(activity).getScaledMinimumFlingVelocity();
        this.setBackgroundColor(Color.BLACK);
        this.setClipToPadding(true);
        this.setClipChildren(true);
        // Add order is draw order: chrome draws above the panel, which draws above the video.
        root.addView(this.videoHost);
        root.addView(this.panel);
        root.addView(this.chrome);
    }

    @NotNull
    public final FrameLayout getVideoHost() {
        return this.videoHost;
    }

    @NotNull
    public final FrameLayout getPanel() {
        return this.panel;
    }

    @NotNull
    public final FrameLayout getChrome() {
        return this.chrome;
    }

    @NotNull
    public final PanelState getState() {
        return this.state;
    }

    /**
     * Touches on the given view drive the drag; it can be any view, such as a handle inside the
     * panel.
     */
    public final void attachTouchListener(@NotNull View panel) {
        panel.setOnTouchListener(touchListener());
    }

    /**
     * Does nothing and returns false unless EXPANDED; otherwise it stops any running animation and
     * animates back to HALF, then returns true.
     */
    public final boolean collapse() {
        PanelState target = PanelState.HALF;
        if (this.state != PanelState.EXPANDED) {
            return false;
        }
        ValueAnimator runningAnimator = this.animator;
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }
        this.animator = null;
        if (!this.layoutPending) {
            // State is EXPANDED here, so initY is always 0, the position the expanded panel
            // already has.
            float initY = (float) (this.state == PanelState.HALF ? this.panelOffset : 0);
            this.layoutPending = true;
            // The layout pass moves the panel to the top later; setting the translation now keeps
            // it from jumping when that happens.
            requestLayout();
            this.panel.setTranslationY(initY);
        }
        settleTo(target);
        return true;
    }

    /**
     * Example: childWidth 1080, available height 2000 and a 16:9 ratio give 9/16*1080 = 607,
     * within 500..1200, so panelOffset is 607; with 1000 available it clamps to 600.
     */
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Paddings wider than the view clamp to 0 rather than producing a negative measure spec.
        int childWidth = RangesKt.coerceAtLeast(((width - this.leftPadding) - this.rightPadding), 0);
        int availableHeight = RangesKt.coerceAtLeast(((height - this.topInset) - this.bottomInset), 0);
        int offset;
        // A zero offset later makes any drag release settle to EXPANDED.
        if (availableHeight <= 0) {
            offset = 0;
        } else {
            // The video takes the aspect-ratio height, kept between 25% and 60% of the space.
            float space = availableHeight;
            int maxOffset = (int) (space * 0.6F);
            int minOffset = (int) (space * 0.25F);
            // A non-positive aspect dimension falls back to the 60% maximum.
            if (this.aspectWidth > 0 && this.aspectHeight > 0) {
                offset = RangesKt.coerceIn((int) ((float) this.aspectHeight / this.aspectWidth * childWidth), minOffset, maxOffset);
            } else {
                offset = maxOffset;
            }
        }
        this.panelOffset = offset;
        this.videoHost.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(this.panelOffset, MeasureSpec.EXACTLY));
        // Only when settled outside EXPANDED does the panel lose the video's height; otherwise it
        // gets the full height so it can slide over the video.
        if (!this.layoutPending && this.animator == null && this.state != PanelState.EXPANDED) {
            availableHeight -= this.panelOffset;
        }
        this.panel.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(RangesKt.coerceAtLeast(availableHeight, 0), MeasureSpec.EXACTLY));
        // Chrome ignores insets and paddings and fills the whole view.
        this.chrome.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childLeft = this.leftPadding;
        int childTop = this.topInset;
        int width = right - left;
        int rightEdge = width - this.rightPadding;
        int videoBottom = childTop + this.panelOffset;
        this.videoHost.layout(childLeft, childTop, rightEdge, videoBottom);
        // videoBottom is reused as the panel's top edge.
        videoBottom = childTop;
        if (!this.layoutPending && this.animator == null && this.state != PanelState.EXPANDED) {
            videoBottom += this.panelOffset;
        }
        // Panel height comes from onMeasure, which already applied the same layoutPending,
        // animator and state test.
        this.panel.layout(childLeft, videoBottom, rightEdge, this.panel.getMeasuredHeight() + videoBottom);
        this.chrome.layout(0, 0, width, bottom - top);
    }

    /**
     * Stops any settle animation and recycles the velocity tracker so neither outlives the view.
     */
    @Override
    public final void onDetachedFromWindow() {
        ValueAnimator runningAnimator = this.animator;
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }
        this.animator = null;
        VelocityTracker tracker = this.velocityTracker;
        if (tracker != null) {
            tracker.recycle();
        }
        this.velocityTracker = null;
        super.onDetachedFromWindow();
    }

    /**
     * Translation goes back to 0 because the new layout pass places the panel at its settled
     * position.
     */
    public final void applyState(PanelState newState) {
        this.state = newState;
        this.layoutPending = false;
        this.panel.setTranslationY(0f);
        requestLayout();
    }

    /**
     * Animates translationY to 0 for EXPANDED or to panelOffset for HALF over 220 ms with
     * deceleration; the end listener receives the animator and target.
     */
    private final void settleTo(PanelState target) {
        ValueAnimator valueAnimator;
        float from = this.panel.getTranslationY();
        float to = target == PanelState.EXPANDED ? 0f : (float) this.panelOffset;

        // The listener fires before the animation, up to 220 ms before the state is applied.
        if (target != this.state) {
            this.stateListener.invoke(target);
        }

        // Exact float match, e.g. a drag released at the very top while already EXPANDED; the
        // state is applied without animating.
        if (from == to) {
            applyState(target);
            return;
        }

        valueAnimator = new ValueAnimator();
        valueAnimator.setFloatValues(new float[]{from, to});
        valueAnimator.setDuration(220);
        valueAnimator.setInterpolator(new DecelerateInterpolator());

        valueAnimator.addUpdateListener(animation -> {
            this.panel.setTranslationY((Float) animation.getAnimatedValue());
        });

        valueAnimator.addListener(new AnimationEndListener(this, valueAnimator, target));
        // Kept so touch-down, collapse and detach can cancel it.
        this.animator = valueAnimator;
        valueAnimator.start();
    }

    private final View.OnTouchListener touchListener() {
        return (view, event) -> {
            int action = event.getActionMasked();
            switch (action) {
                // ACTION_DOWN stops any settle, starts velocity tracking and records the start
                // point and translation.
                case MotionEvent.ACTION_DOWN:
                    ValueAnimator anim = animator;
                    if (anim != null) anim.cancel();
                    animator = null;
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    touchDownY = event.getRawY();
                    startTranslation = layoutPending ? panel.getTranslationY() : (float) (state == PanelState.HALF ? panelOffset : 0);
                    // Already in translation mode, so no further layout pass is needed.
                    if (layoutPending) return true;
                    float initY = (float) (state == PanelState.HALF ? panelOffset : 0);
                    layoutPending = true;
                    requestLayout();
                    panel.setTranslationY(initY);
                    return true;
                // UP and CANCEL both pick a target and settle.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    VelocityTracker vt = velocityTracker;
                    if (vt != null) vt.addMovement(event);
                    // Velocity in pixels per second; negative means upward.
                    if (vt != null) vt.computeCurrentVelocity(1000);
                    float velocity = vt != null ? vt.getYVelocity() : 0.0f;
                    if (vt != null) vt.recycle();
                    velocityTracker = null;
                    // Movement under the touch slop counts as a tap and toggles between HALF and
                    // EXPANDED.
                    if (Math.abs(event.getRawY() - touchDownY) < (float) touchSlop) {
                        PanelState target = state == PanelState.HALF ? PanelState.EXPANDED : PanelState.HALF;
                        settleTo(target);
                    } else {
                        float offset = panel.getTranslationY();
                        int range = panelOffset;
                        PanelState target;
                        if (range <= 0) {
                            target = PanelState.EXPANDED;
                        } else if (Math.abs(velocity) >= (float) minFlingVelocity) {
                            target = velocity < 0.0f ? PanelState.EXPANDED : PanelState.HALF;
                        } else {
                            // Fraction of the way from HALF to EXPANDED; with panelOffset 600,
                            // translation 380 gives 0.367 and expands, while 400 gives 0.333 and
                            // returns to HALF.
                            float progress = 1.0f - (offset / (float) range);
                            target = progress >= 0.35f ? PanelState.EXPANDED : PanelState.HALF;
                        }
                        settleTo(target);
                    }

                    return true;
                // ACTION_MOVE follows the finger, clamped between 0 (EXPANDED) and panelOffset
                // (HALF).
                case MotionEvent.ACTION_MOVE:
                    VelocityTracker vt2 = velocityTracker;
                    if (vt2 != null) vt2.addMovement(event);
                    float dy = event.getRawY() - touchDownY;
                    float newOffset = startTranslation + dy;
                    float clamped = RangesKt.coerceIn(newOffset, 0.0f, (float) panelOffset);
                    panel.setTranslationY(clamped);
                    return true;
                default:
                    break;
            }
            // Other actions, such as extra pointers, are not consumed.
            return false;
        };
    }
}
