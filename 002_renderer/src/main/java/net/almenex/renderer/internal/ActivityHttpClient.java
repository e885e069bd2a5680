/*
 * Reuses the shared client's connection pool and dispatcher through newBuilder and overrides only
 * callTimeout; the connect, read and write timeouts carry over from the shared client.
 */
package net.almenex.renderer.internal;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** Activity paired with a copy of the shared OkHttp client that has no call timeout. */
public final class ActivityHttpClient {

    public final Activity activity;
    public final OkHttpClient client;

    public ActivityHttpClient(Activity activity) {
        this.activity = activity;
        this.client = ((OkHttpClient) HttpClientFactory.clientLazy.getValue()).newBuilder().callTimeout(0L, TimeUnit.MILLISECONDS).build();
    }

}
