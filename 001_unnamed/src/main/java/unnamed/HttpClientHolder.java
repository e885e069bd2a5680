/*
 * Lazily builds one shared OkHttp client with a logging interceptor, fixed timeouts and no
 * automatic retry on connection failure.
 */
package unnamed;

import android.content.Context;

import com.chuckerteam.chucker.api.ChuckerInterceptor;

import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;

import okhttp3.OkHttpClient;

public abstract class HttpClientHolder {
   /**
    * Must be set before the first access to httpClient to get the inspection interceptor. Later
    * assignments do not affect a client that is already built.
    */
   public static volatile Context appContext;

   public static final Lazy httpClient = LazyKt.lazy(HttpClientHolder::buildHttpClient);

   public static final OkHttpClient buildHttpClient() {
      OkHttpClient.Builder builder = (new OkHttpClient.Builder()).addInterceptor(HttpLoggingUtils.createLoggingInterceptor());
      Context context = appContext;
      if (context != null) {
         builder.addInterceptor((new ChuckerInterceptor.Builder(context)).build());
      }

      // Connect timeout is 15 s; read and whole-call timeouts are 30 s each. The call timeout caps
      // the total time of a request.
      return builder.connectTimeout(15L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).callTimeout(30L, TimeUnit.SECONDS).retryOnConnectionFailure(false).build();
   }
}
