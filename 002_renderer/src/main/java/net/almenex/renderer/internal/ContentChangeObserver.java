/*
 * ContentObserver that, on every change to the observed content, sends the current audio volume to
 * a MraidBridge through MraidAdRenderer.sendAudioVolume.
 */
package net.almenex.renderer.internal;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public final class ContentChangeObserver extends ContentObserver {
    public final Context context;
    public final MraidBridge listener;

    public ContentChangeObserver(MraidAdRenderer renderer, Context context, MraidBridge mediaCacheManager, Handler handler) {
        // Change callbacks are delivered on the thread of the given Handler.
        super(handler);
        this.context = context;
        this.listener = mediaCacheManager;
    }

    @Override
    public final void onChange(boolean selfChange) {
        MraidAdRenderer.sendAudioVolume(this.context, this.listener);
    }
}
