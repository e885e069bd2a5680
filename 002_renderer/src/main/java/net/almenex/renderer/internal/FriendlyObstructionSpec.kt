package net.almenex.renderer.internal

import android.view.View
import net.almenex.renderer.standalone.MNetFriendlyObstructionPurpose

/**
 * A view reported as a friendly obstruction, with its purpose and an optional
 * free-text [reason].
 */
data class FriendlyObstructionSpec(
    val view: View,
    val purpose: MNetFriendlyObstructionPurpose,
    val reason: String?,
)
