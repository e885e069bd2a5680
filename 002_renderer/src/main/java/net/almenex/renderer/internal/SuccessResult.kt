/*
 * Holds a successful response's body, byte count and elapsed time, with value equality over all
 * three fields. hashCode folds body, responseBytes and elapsedMs with a multiplier of 31, so equal
 * instances hash equally.
 */
package net.almenex.renderer.internal

internal class SuccessResult(
  val responseBytes: Int,
  val elapsedMs: Long,
  val body: String
) : AdRendererBase() {

  override fun toString(): String =
    "Success(body=$body, responseBytes=$responseBytes, elapsedMs=$elapsedMs)"

  override fun hashCode(): Int {
    var result = body.hashCode()
    result = result * 31 + responseBytes.hashCode()
    result = result * 31 + elapsedMs.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SuccessResult) return false
    if (body != other.body) return false
    if (responseBytes != other.responseBytes) return false
    if (elapsedMs != other.elapsedMs) return false
    return true
  }
}
