/*
 * Content observer that, on every change it is notified of, sends the current volume again for the
 * host renderer through the bridge listener.
 */
package unnamed;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public final class SettingsObserver extends ContentObserver {

    public final MraidAdRenderer host;
    public  final Context context;
    public  final MraidBridge listener;

    public SettingsObserver(MraidAdRenderer host, Context context, MraidBridge listener, Handler handler) {
        // The handler decides which thread onChange runs on; passing null delivers it on an
        // arbitrary thread.
        super(handler);
        this.host = host;

        this.context = context;
        this.listener = listener;

    }

    public void onChange(boolean selfChange) {
        MraidAdRenderer.sendVolume(this.host, this.context, this.listener);
    }
}
