/*
 * Holds purpose consent and legitimate-interest IDs in insertion order, plus vendor consent and
 * legitimate-interest flags.
 */
package unnamed

data class ConsentResult(
    val purposeConsents: LinkedHashSet<Int>,
    val purposeLI: LinkedHashSet<Int>,
    val vendorConsented: Boolean,
    val vendorLI: Boolean
) {
    override fun toString(): String =
        "Result(purposeConsents=$purposeConsents, purposeLI=$purposeLI, vendorConsented=$vendorConsented, vendorLI=$vendorLI)"
}
