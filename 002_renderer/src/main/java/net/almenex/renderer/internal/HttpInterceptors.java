/*
 * Builds OkHttp interceptors. One sets a User-Agent header read from a supplier at request time,
 * by default the value UserAgentFetcher holds. The other logs at BASIC level through MNetLogger
 * under the MNetHttp tag.
 */
package net.almenex.renderer.internal;

import java.io.IOException;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import net.almenex.renderer.logging.MNetLogger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public abstract class HttpInterceptors {

    public static final String currentUserAgent() {
        return UserAgentFetcher.userAgent;
    }

    // Sets the User-Agent header unless the supplied value is blank.
    public static final Response applyUserAgent(Function0 function0, Interceptor.Chain chain) throws IOException {
        String str = (String) function0.invoke();
        // A blank or whitespace-only supplier result leaves the original request untouched, so an
        // empty value never replaces the client's own header.
        Request request = !StringsKt.isBlank(str) ? chain.request().newBuilder().header("User-Agent", str).build() : chain.request();
        return chain.proceed(request);
    }

    public static final void logHttpDebug(String str) {
        MNetLogger.INSTANCE.d("MNetHttp", str);
    }

    public static Interceptor defaultUserAgentInterceptor() {
        // The supplier is called for every request, so a later change to
        // UserAgentFetcher.userAgent takes effect without rebuilding the interceptor.
        return userAgentInterceptor(HttpInterceptors::currentUserAgent);
    }

    public static final Interceptor userAgentInterceptor(Function0 function0) {
        return chain -> applyUserAgent(function0, chain);
    }

    public static final HttpLoggingInterceptor loggingInterceptor() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(HttpInterceptors::logHttpDebug);
        // BASIC logs only the request and response lines with timing and body size, not headers or
        // bodies.
        httpLoggingInterceptor.level(HttpLoggingInterceptor.Level.BASIC);
        return httpLoggingInterceptor;
    }
}
