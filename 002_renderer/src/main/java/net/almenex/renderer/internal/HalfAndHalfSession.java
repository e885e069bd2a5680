/*
 * Immutable bundle of what a renderer needs: a view, two text strings, a width and height, and
 * callbacks for handoff end, panel expand and collapse, host pause and resume, three actions and a
 * result handler. It also creates the ViewContainer that tracks the view's placeholder and
 * original parent.
 */
package net.almenex.renderer.internal;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class HalfAndHalfSession {
    public final View view;
    public final String primaryText;
    public final String secondaryText;
    /**
     * Width and height are stored as raw ints with no check here, so zero or negative values pass
     * through unchanged.
     */
    public final int width;
    public final int height;
    public final HandoffEndReference handoffEnd;
    public final Function0 primaryAction;
    public final PanelExpandedCallback panelExpanded;
    public final OnPanelCollapsedReference panelCollapsed;
    public final HostPausedReference hostPaused;
    public final HostResumeReference hostResumed;
    public final Function0 secondaryAction;
    public final Function0 tertiaryAction;
    public final Function1 resultHandler;
    public final ViewContainer viewContainer;
    public HalfAndHalfSession(View view, String str, String str2, int i, int i2, HandoffStartCallback handoffStartCallback, HandoffEndReference handoffEndReference, Function0 function0, PanelExpandedCallback panelExpandedCallback, OnPanelCollapsedReference onPanelCollapsedReference, HostPausedReference hostPausedReference, HostResumeReference hostResumeReference, Function0 function02, Function0 function03, Function1 function1) {
        this.view = view;
        this.primaryText = str;
        this.secondaryText = str2;
        this.width = i;
        this.height = i2;
        this.handoffEnd = handoffEndReference;
        this.primaryAction = function0;
        this.panelExpanded = panelExpandedCallback;
        this.panelCollapsed = onPanelCollapsedReference;
        this.hostPaused = hostPausedReference;
        this.hostResumed = hostResumeReference;
        this.secondaryAction = function02;
        this.tertiaryAction = function03;
        this.resultHandler = function1;
        // Each config builds a fresh ViewContainer around the given view, so that view's
        // placeholder and original-parent bookkeeping belongs to this config.
        this.viewContainer = new ViewContainer(view);
    }
}
