/*
 * Carries a Uri as a PlayerCommand whose constructor argument is always "open".
 */
package unnamed

import android.net.Uri

internal class UriAction(val uri: Uri) : PlayerCommand("open")
