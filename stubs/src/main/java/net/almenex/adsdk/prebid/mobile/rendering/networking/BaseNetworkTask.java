// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.rendering.networking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** One HTTP GET, run on its own background thread, reported to an optional {@link ResponseHandler}. */
public class BaseNetworkTask {

    private static final int TIMEOUT_MS = 10_000;

    private final ResponseHandler handler;

    /** handler may be null when the caller does not want the outcome. */
    public BaseNetworkTask(ResponseHandler handler) {
        this.handler = handler;
    }

    public void execute(String url) {
        Thread thread = new Thread(() -> run(url), "BaseNetworkTask");
        thread.setDaemon(true);
        thread.start();
    }

    private void run(String url) {
        long start = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                if (handler != null) {
                    handler.onError("HTTP " + code + " for " + url, System.currentTimeMillis() - start);
                }
                return;
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = readAll(in);
            }
            if (handler != null) {
                handler.onResponse(new GetUrlResult(body));
            }
        } catch (Exception e) {
            if (handler != null) {
                handler.onErrorWithException(e, System.currentTimeMillis() - start);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The body of a 2xx answer. */
    public static class GetUrlResult {

        /** The response body as UTF-8 text; empty for an empty body. */
        public final String responseString;

        GetUrlResult(String responseString) {
            this.responseString = responseString;
        }
    }
}
