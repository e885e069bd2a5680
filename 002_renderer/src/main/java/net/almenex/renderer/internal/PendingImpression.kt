package net.almenex.renderer.internal

/** A stored impression URL awaiting confirmation, with its retry count. */
internal data class PendingImpression(
    val timestamp: Long,
    val url: String,
    val attempts: Int,
)
