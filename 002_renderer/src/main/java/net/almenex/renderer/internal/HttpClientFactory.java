/*
 * Builds one shared OkHttpClient on first access, with user agent and logging interceptors, fixed
 * timeouts and no automatic retry.
 */
package net.almenex.renderer.internal;

import android.content.Context;

import com.chuckerteam.chucker.api.ChuckerInterceptor;

import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;

import okhttp3.OkHttpClient;

/**
 * A lazily-initialized process-wide [OkHttpClient] pre-configured with the SDK's
 * default interceptors.
 */
public abstract class HttpClientFactory {
    /**
     * Volatile, so a context set on one thread is seen by the thread that first builds the client;
     * it must be set before that first access to have any effect.
     */
    public static volatile Context appContext;
    public static final Lazy<OkHttpClient> clientLazy = LazyKt.lazy(HttpClientFactory::createHttpClient);

    public static final OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(HttpInterceptors.defaultUserAgentInterceptor())
                .addInterceptor(HttpInterceptors.loggingInterceptor());
        // The Chucker interceptor is added only once an app context has been set.
        Context context = appContext;
        if (context != null) {
            builder.addInterceptor(new ChuckerInterceptor.Builder(context).build());
        }
        // callTimeout bounds the whole call, so a request that takes 15 s to connect has only 15 s
        // left to read; retries after connection failures are turned off.
        return builder
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .callTimeout(30L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }
}
