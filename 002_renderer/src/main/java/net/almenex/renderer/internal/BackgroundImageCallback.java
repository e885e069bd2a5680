/*
 * OkHttp callback for an ad background image request. A failed call or a non-2xx status is only
 * logged. A successful body is read in full, decoded into a Bitmap and handed to the main thread.
 * The target view is held weakly, so a view collected before the bitmap arrives is left untouched.
 */
package net.almenex.renderer.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;

import net.almenex.renderer.logging.MNetLogger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads an ad background image and applies it to the referenced view on the main thread.
 */
public final class BackgroundImageCallback implements Callback {
    public final WeakReference viewRef;

    public BackgroundImageCallback(WeakReference viewRef) {
        this.viewRef = viewRef;
    }

    public static final void applyBackground(WeakReference viewRef, Bitmap bitmap) {
        View view = (View) viewRef.get();
        // Null means the view was garbage collected, and the bitmap is dropped without any log.
        if (view == null) {
            return;
        }
        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
        MNetLogger.INSTANCE.d("AdBackground",
                "Ad background image applied (" + bitmap.getWidth() + 'x' + bitmap.getHeight() + ')');
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        MNetLogger.INSTANCE.e("AdBackground", "Ad background image load failed: " + e.getMessage());
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        WeakReference viewRef = this.viewRef;
        // try-with-resources closes the response on every path, including the early returns below.
        try (Response closing = response) {
            if (!closing.isSuccessful()) {
                MNetLogger.INSTANCE.e("AdBackground", "Ad background image HTTP " + closing.code());
                return;
            }
            ResponseBody body = closing.body();
            // bytes() loads the whole body into memory and may throw IOException, which propagates
            // out of onResponse.
            byte[] bytes = body != null ? body.bytes() : null;
            // decodeByteArray returns null for data it cannot decode, which leads into the
            // decode-failed branch.
            final Bitmap bitmap = bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
            if (bitmap == null) {
                MNetLogger.INSTANCE.e("AdBackground", "Ad background image decode failed");
                return;
            }
            // Views must be changed on the main thread, but OkHttp runs this callback on a worker
            // thread, so the apply step is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> applyBackground(viewRef, bitmap));
        }
    }
}
