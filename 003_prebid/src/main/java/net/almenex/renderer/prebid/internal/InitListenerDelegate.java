/*
 * Wraps an optional MNetInitListener so callers may pass null. onReady is simply forwarded, while
 * onSetupFailed always logs the reason first and then forwards it. With a null delegate, only the
 * log line remains.
 */
package net.almenex.renderer.prebid.internal;

import net.almenex.renderer.MNetInitListener;
import net.almenex.renderer.logging.MNetLogger;

/**
 * [MNetInitListener] that delegates to an optional [delegate], logging OTA init failures.
 */
@SuppressWarnings("ALL")
public final class InitListenerDelegate implements MNetInitListener {

    /**
     * May be null; every callback checks it before forwarding.
     */
    public final MNetInitListener delegate;

    public InitListenerDelegate(MNetInitListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onReady() {
        MNetInitListener delegate = this.delegate;
        if (delegate != null) {
            delegate.onReady();
        }
    }

    @Override
    public final void onSetupFailed(String reason) {
        MNetLogger.INSTANCE.e("MNetRenderer",
                new StringBuilder("OTA init failed (plugin already registered): ").append(reason).toString());
        MNetInitListener delegate = this.delegate;
        if (delegate != null) {
            delegate.onSetupFailed(reason);
        }
    }

}
