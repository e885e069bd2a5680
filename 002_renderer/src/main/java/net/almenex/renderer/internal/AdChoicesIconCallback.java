/*
 * OkHttp callback that completes the single shared AdChoices icon download into the static fields
 * of AdChoicesIconCache. Every outcome clears the loading flag under the INSTANCE lock. Only a
 * decoded bitmap is stored and handed to each waiting callback; on failure the waiters are dropped
 * without being called.
 */
package net.almenex.renderer.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import net.almenex.renderer.logging.MNetLogger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class AdChoicesIconCallback implements Callback {
    @Override
    public final void onFailure(Call call, IOException e) {
        // On a network failure the waiting callbacks are discarded and never invoked, and the
        // cache is no longer marked as loading.
        MNetLogger.INSTANCE.e("AdChoicesIconCache", "Icon load failed: " + e.getMessage());
        synchronized (AdChoicesIconCache.INSTANCE) {
            AdChoicesIconCache.loading = false;
            AdChoicesIconCache.pendingCallbacks.clear();
        }
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        // Try-with-resources closes the response, and with it the body, on every path.
        try (Response resp = response) {
            if (!resp.isSuccessful()) {
                MNetLogger.INSTANCE.e("AdChoicesIconCache", "Icon HTTP " + resp.code());
                synchronized (AdChoicesIconCache.INSTANCE) {
                    AdChoicesIconCache.loading = false;
                    AdChoicesIconCache.pendingCallbacks.clear();
                }
                return;
            }
            ResponseBody body = resp.body();
            byte[] bytes;
            try {
                bytes = body != null ? body.bytes() : null;
            } catch (IOException e) {
                MNetLogger.INSTANCE.e("AdChoicesIconCache", "Icon load failed: " + e.getMessage());
                synchronized (AdChoicesIconCache.INSTANCE) {
                    AdChoicesIconCache.loading = false;
                    AdChoicesIconCache.pendingCallbacks.clear();
                }
                return;
            }
            // A missing body and bytes that BitmapFactory cannot decode both end as a null bitmap,
            // and both are handled as a decode failure.
            Bitmap bitmap = bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
            if (bitmap == null) {
                MNetLogger.INSTANCE.e("AdChoicesIconCache", "Icon decode failed");
                synchronized (AdChoicesIconCache.INSTANCE) {
                    AdChoicesIconCache.loading = false;
                    AdChoicesIconCache.pendingCallbacks.clear();
                }
                return;
            }
            synchronized (AdChoicesIconCache.INSTANCE) {
                AdChoicesIconCache.cachedBitmap = bitmap;
                AdChoicesIconCache.loading = false;
                // The pending list is copied and then cleared before any callback runs, so
                // callbacks run over a snapshot and the shared list is empty afterwards; they run
                // while the lock is held, on OkHttp's callback thread.
                List callbacks = CollectionsKt.toList(AdChoicesIconCache.pendingCallbacks);
                AdChoicesIconCache.pendingCallbacks.clear();
                for (Function1 callback : (List<Function1>) callbacks) {
                    callback.invoke(bitmap);
                }
            }
            MNetLogger.INSTANCE.d("AdChoicesIconCache",
                    "Icon cached (" + bitmap.getWidth() + 'x' + bitmap.getHeight() + ')');
        }
    }
}
