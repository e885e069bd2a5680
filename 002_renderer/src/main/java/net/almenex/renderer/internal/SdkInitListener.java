/*
 * Adapts the MNetInitListener callbacks to a suspended coroutine: onReady resumes it with Success
 * and onSetupFailed resumes it with a Failure carrying the reason.
 */
package net.almenex.renderer.internal;

import kotlinx.coroutines.CancellableContinuation;

import net.almenex.renderer.MNetInitListener;
import net.almenex.renderer.MNetInitializationResult;

/**
 * Bridges Java callback listener with a coroutines continuation.
 */
public final class SdkInitListener implements MNetInitListener {
    public final CancellableContinuation<MNetInitializationResult> continuation;

    public SdkInitListener(CancellableContinuation<MNetInitializationResult> continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onReady() {
        // isActive is false once the continuation has been resumed or cancelled, so a second
        // callback, or one after cancellation, is dropped instead of resuming again.
        if (continuation.isActive()) {
            // A successful Result is passed as the value itself.
            continuation.resumeWith(MNetInitializationResult.Success.INSTANCE);
        }
    }

    @Override
    public final void onSetupFailed(String reason) {
        if (continuation.isActive()) {
            continuation.resumeWith(new MNetInitializationResult.Failure(reason));
        }
    }
}
