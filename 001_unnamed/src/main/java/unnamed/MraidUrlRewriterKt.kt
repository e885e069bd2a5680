package unnamed

import android.net.Uri
import android.webkit.WebResourceRequest

/** Replaces `mraid.js` in the request URL with `mnet.mraid.js`, ignoring case. */
internal fun rewriteMraidUrl(request: WebResourceRequest): Uri =
    Uri.parse((request.url?.toString() ?: "").replace("mraid.js", "mnet.mraid.js", ignoreCase = true))
