/*
 * Groups three no-argument callbacks for the success, failure and cancel outcomes; it only stores
 * them, and the caller decides which one to invoke.
 */
package net.almenex.renderer.internal;

import kotlin.jvm.functions.Function0;

public final class CallbackSet {

    public final Function0<Void> onSuccess;
    public final Function0<Void> onFailure;
    public final Function0<Void> onCancel;

    public CallbackSet(
            Function0<Void> onSuccess,
            Function0<Void> onFailure,
            Function0<Void> onCancel) {
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.onCancel = onCancel;
    }
}
