/*
 * Pairs a view with its OMID friendly-obstruction purpose and an optional reason.
 */
package net.almenex.renderer.internal

import android.view.View
import com.iab.omid.library.medianet.adsession.FriendlyObstructionPurpose

internal data class Obstruction(
    val view: View, val purpose: FriendlyObstructionPurpose, val reason: String?
)
