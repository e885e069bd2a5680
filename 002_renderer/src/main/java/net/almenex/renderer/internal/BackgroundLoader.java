/*
 * Sets a layout's background color at once, then may start an asynchronous image download whose
 * drawable replaces that color.
 */
package net.almenex.renderer.internal;

import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Applies an ad's background color and, if given, loads its background image.
 */
public abstract class BackgroundLoader {

    public static final void loadBackground(FrameLayout layout, String color, String imageUrl) {
        layout.setBackgroundColor(ColorParser.parseColor(color, "#FFFFFF"));
        // A blank or whitespace-only URL keeps only the color and starts no request.
        if (StringsKt.isBlank(imageUrl)) {
            return;
        }
        // The weak reference lets the layout be garbage collected while the download is still
        // pending.
        WeakReference<FrameLayout> viewRef = new WeakReference<>(layout);
        Request request = new Request.Builder().url(imageUrl).build();
        ((OkHttpClient) HttpClientProvider.client.getValue()).newCall(request).enqueue(new BackgroundImageCallback(viewRef));
    }
}
