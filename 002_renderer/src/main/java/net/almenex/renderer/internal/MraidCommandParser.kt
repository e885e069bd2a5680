/*
 * Turns an `mraid:` URL into a bridge message. An unparseable URL or a different scheme gives a
 * failing ResultMessage. Otherwise the query parameters are collected and the host picks a
 * command, which is wrapped in a CommandMessage. An unknown host, or a command whose parameters
 * are missing or invalid, gives a ResultMessage flagged true.
 */
package net.almenex.renderer.internal

import android.net.Uri

internal object MraidCommandParser {

    fun parseCommand(rawUrl: String): AbstractBridgeHandler {
        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull()
        if (uri == null) return ResultMessage("Invalid url: $rawUrl", false)
        if (uri.scheme != "mraid") return ResultMessage("Non-mraid url scheme: $rawUrl", false)

        // Repeated parameter names are merged, so "?a=1&a=2" becomes a=1,2.
        val params = buildMap {
            for (name in uri.queryParameterNames) {
                put(name, uri.getQueryParameters(name).joinToString(","))
            }
        }

        val command = when (uri.host) {
            "unload" -> UnloadEvent.INSTANCE

            "setOrientationProperties" -> params["allowOrientationChange"]?.toBooleanStrictOrNull()?.let {
                // Needs allowOrientationChange to be exactly "true" or "false", and
                // forceOrientation to be none, portrait or landscape. If either is missing or
                // different, the result is null and the request is reported as unsupported.
                SetOrientationCommand(params["forceOrientation"]?.let { orientation ->
                    when (orientation) {
                        "none" -> OrientationMode.NONE
                        "portrait" -> OrientationMode.PORTRAIT
                        "landscape" -> OrientationMode.LANDSCAPE
                        else -> null
                    }
                } ?: return@let null)
            }

            "expand" -> ExpandCommand(
                params["url"]?.let { runCatching { Uri.parse(it) }.getOrNull() }
            )

            "resize" -> ResizeCommand()

            "open" -> params["url"]?.let {
                // A missing or unparseable url yields null, so the open request is reported as
                // unsupported rather than failing.
                runCatching { OpenCommand(Uri.parse(it)) }.getOrNull()
            }

            "close" -> CloseAction.CLOSE
            else -> null
        }

        return if (command != null) CommandMessage(command)
        else ResultMessage("Unknown/unsupported mraid command: " + uri.host, true)
    }
}
