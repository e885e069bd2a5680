/*
 * OkHttp callback for a CTA background image. A successful response is decoded into a bitmap, and
 * a task is posted to the overlay's handler to set it as the background of the weakly held view. A
 * network error, non-2xx status, missing body or undecodable bytes is logged instead, and
 * applyColorBackground is called with the same view reference and the fallback color. The weak reference lets the view be collected
 * while the request is in flight.
 */
package net.almenex.renderer.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;

import kotlin.io.CloseableKt;

import net.almenex.renderer.logging.MNetLogger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class CtaImageCallback implements Callback {
    public final WeakReference viewRef;
    public final AdOverlayLayout overlay;
    public final String imageUrl;

    public CtaImageCallback(WeakReference weakRef, AdOverlayLayout self, String url) {
        this.overlay = self;
        this.viewRef = weakRef;
        this.imageUrl = url;
    }

    /**
     * Runs on the handler's thread and does nothing if the view has been collected.
     */
    public static final void applyBackground(WeakReference weakRef, Bitmap bmp) {
        View v;
        if ((v = (View) weakRef.get()) == null) return;
        v.setBackground(new BitmapDrawable(v.getResources(), bmp));
        MNetLogger.INSTANCE.d("AdOverlayLayout",
                "CTA background image applied (" + bmp.getWidth() + 'x' + bmp.getHeight() + ')');
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        MNetLogger.INSTANCE.e("AdOverlayLayout",
                "CTA background image load failed: " + e.getMessage());
        this.overlay.applyColorBackground(this.viewRef, this.imageUrl);
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        String prefix = "CTA background image HTTP ";
        AdOverlayLayout owner = this.overlay;
        WeakReference targetRef = this.viewRef;
        String url = this.imageUrl;

        // Holds any thrown exception so closeFinally can close the response while that exception
        // stays the primary one.
        Throwable failure = null;
        try {
            if (!response.isSuccessful()) {
                MNetLogger.INSTANCE.e("AdOverlayLayout", prefix + response.code());
                owner.applyColorBackground(targetRef, url);
                return;
            }

            ResponseBody body = response.body();
            // bytes() reads the whole body into memory.
            byte[] bytes = body != null ? body.bytes() : null;
            Bitmap bmp = bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;

            if (bmp == null) {
                MNetLogger.INSTANCE.e("AdOverlayLayout", "CTA background image decode failed");
                owner.applyColorBackground(targetRef, url);
                return;
            }

            // Decoding runs on the callback's thread; only the view update is posted.
            owner.handler.post(() -> applyBackground(targetRef, bmp));
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            // The response is closed on every path, including the early returns.
            CloseableKt.closeFinally(response, failure);
        }
    }
}
