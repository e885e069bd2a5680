/*
 * Turns View attach and detach callbacks into Boolean elements sent to a coroutine ProducerScope.
 */
package net.almenex.renderer.internal;

import android.view.View;

import kotlinx.coroutines.channels.ProducerScope;

/**
 * Forwards attach/detach events into a producer scope: {@code true} for attach, {@code false} for
 * detach.
 */
public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final ProducerScope scope;

    public AttachStateListener(ProducerScope scope) {
        this.scope = scope;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        // Called from a plain callback without suspending. Its result is ignored, so an event that
        // cannot be delivered is dropped.
        scope.trySend_JP2dKIU(Boolean.TRUE);
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        scope.trySend_JP2dKIU(Boolean.FALSE);
    }
}
