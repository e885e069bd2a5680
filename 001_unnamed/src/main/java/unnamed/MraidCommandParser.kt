package unnamed

import android.net.Uri

object MraidCommandParser {

    fun parseCommand(rawUrl: String): AdEvent {
        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull()
        if (uri == null) return AdEvent.Described("Invalid url: $rawUrl", false)
        if (uri.scheme != "mraid") return AdEvent.Described("Non-mraid url scheme: $rawUrl", false)

        // Repeated parameters are joined, so ?a=1&a=2 gives "1,2".
        val params = buildMap {
            for (name in uri.queryParameterNames) {
                put(name, uri.getQueryParameters(name).joinToString(","))
            }
        }

        val command = when (uri.host) {
            "unload" -> UnloadCommand

            "setOrientationProperties" -> params["allowOrientationChange"]?.toBooleanStrictOrNull()?.let {
                // This needs a strict "true"/"false" flag and a known orientation; otherwise it
                // falls through as unsupported.
                SetOrientationPropertiesCommand(params["forceOrientation"]?.let { orientation ->
                    when (orientation) {
                        "none" -> ForceOrientation.None
                        "portrait" -> ForceOrientation.Portrait
                        "landscape" -> ForceOrientation.Landscape
                        else -> null
                    }
                } ?: return@let null)
            }

            "expand" -> ExpandCommand(
                url = params["url"]?.let { runCatching { Uri.parse(it) }.getOrNull() }
            )

            "resize" -> ResizeCommand(
                width = params["width"]?.toIntOrNull(),
                height = params["height"]?.toIntOrNull(),
                offsetX = params["offsetX"]?.toIntOrNull(),
                offsetY = params["offsetY"]?.toIntOrNull(),
                allowOffscreen = params["allowOffscreen"]?.toBooleanStrictOrNull()
            )

            "open" -> params["url"]?.let {
                // An open without a url is reported as unsupported.
                runCatching { UriAction(Uri.parse(it)) }.getOrNull()
            }

            "close" -> CloseAction
            else -> null
        }

        // Unknown hosts are flagged true, while bad or non-mraid urls above are flagged false.
        return if (command != null) AdEvent.CommandEvent(command)
        else AdEvent.Described("Unknown/unsupported mraid command: " + uri.host, true)
    }
}
