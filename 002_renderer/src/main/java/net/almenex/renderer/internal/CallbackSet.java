/*
 * Groups a pod's three no-argument callbacks: shown, dismissed and user earned reward; it only
 * stores them, and the caller decides which one to invoke.
 */
package net.almenex.renderer.internal;

import kotlin.jvm.functions.Function0;

public final class CallbackSet {

    public final Function0<Void> onShown;
    public final Function0<Void> onDismissed;
    public final Function0<Void> onUserEarnedReward;

    public CallbackSet(
            Function0<Void> onShown,
            Function0<Void> onDismissed,
            Function0<Void> onUserEarnedReward) {
        this.onShown = onShown;
        this.onDismissed = onDismissed;
        this.onUserEarnedReward = onUserEarnedReward;
    }
}
