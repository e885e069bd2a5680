/*
 * Pairs a player error's what and extra codes with a message and flag.
 */
package net.almenex.renderer.internal

data class PlayerError(
  val what: Int,
  val extra: Int,
  val message: String,
  val isUndefined: Boolean
)
