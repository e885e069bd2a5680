/*
 * Bundles a view, its obstruction purpose and an optional reason into one value.
 */
package unnamed

import android.view.View
import net.almenex.renderer.standalone.MNetFriendlyObstructionPurpose

internal data class FriendlyObstructionSpec(
    val view: View,
    val purpose: MNetFriendlyObstructionPurpose,
    val reason: String?
)
