/*
 * Pairs a view with its OMID friendly-obstruction purpose and an optional reason.
 */
package unnamed

import android.view.View
import com.iab.omid.library.medianet.adsession.FriendlyObstructionPurpose

data class Obstruction(
    val view: View,
    val purpose: FriendlyObstructionPurpose,
    val reason: String?
)
