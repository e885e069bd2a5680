package net.almenex.renderer.internal

/** Returns [owner]'s cleanup as a plain function. */
internal fun cleanupAction(owner: ResourceHolder): () -> Unit = owner::cleanup
