/*
 * Loads two JavaScript files from the app's assets and keeps each text in a static volatile field,
 * so the asset is read once and later calls return the cached string. Each loader reads its field
 * once into a local, fills it on a miss, then returns that local.
 */
package net.almenex.renderer.internal;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

import net.almenex.renderer.logging.MNetLogger;

public abstract class OmidScriptLoader {
    public static volatile boolean loaded;
    public static volatile String omsdkScript;
    public static volatile String omidVerificationScript;

    public static String loadOmsdkScript(Context context) throws IOException {
        String script = omsdkScript;
        if (script == null) {
            // Try-with-resources closes the reader even if reading fails; an IOException
            // propagates and leaves the field null, so the next call tries the read again.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open("mnet/omsdk-v1.js"), Charsets.UTF_8), 8192)) {
                script = TextStreamsKt.readText(reader);
            }
            omsdkScript = script;
            MNetLogger.INSTANCE.i("OmidEngine",
                    "loaded omsdk-v1.js from assets, " + script.length() + " chars");
        }
        return script;
    }

    public static String loadOmidVerificationScript(Context context) throws IOException {
        String script = omidVerificationScript;
        // Same caching as loadOmsdkScript, applied to the verification client asset.
        if (script == null) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open("mnet/omid-verification-client-v1.js"),
                            Charsets.UTF_8), 8192)) {
                script = TextStreamsKt.readText(reader);
            }
            omidVerificationScript = script;
            MNetLogger.INSTANCE.i("OmidEngine",
                    "loaded omid-verification-client-v1.js from assets, " + script.length() + " chars");
        }
        return script;
    }
}
