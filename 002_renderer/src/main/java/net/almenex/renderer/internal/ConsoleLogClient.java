/*
 * WebChromeClient hook that copies page console output into the app log under the StaticAdRenderer
 * tag.
 */
package net.almenex.renderer.internal;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import net.almenex.renderer.logging.MNetLogger;

/**
 * WebChromeClient that forwards JS console messages to {@link MNetLogger}: errors as errors, all
 * other levels as debug.
 */
public final class ConsoleLogClient extends WebChromeClient {

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String text = "[JS] " + consoleMessage.message();
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            MNetLogger.INSTANCE.e("StaticAdRenderer", text);
        } else {
            MNetLogger.INSTANCE.d("StaticAdRenderer", text);
        }
        // Returning true marks the message as handled by this client.
        return true;
    }
}
