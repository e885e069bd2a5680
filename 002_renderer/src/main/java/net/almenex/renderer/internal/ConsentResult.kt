/*
 * Carries sets of purpose ids for consent and for legitimate interest, plus two vendor flags.
 * toString prints it under the name Result.
 */
package net.almenex.renderer.internal

data class ConsentResult(
  val purposeConsents: Set<Int>,
  val purposeLI: Set<Int>,
  val vendorConsented: Boolean,
  val vendorLI: Boolean
) {
  override fun toString(): String =
    "Result(purposeConsents=$purposeConsents, purposeLI=$purposeLI, vendorConsented=$vendorConsented, vendorLI=$vendorLI)"
}
