/*
 * Parses a string of '0'/'1' characters. It reads a 12-bit count from positions 12–23 and skips
 * that many Fibonacci-coded entries starting at position 24. It then returns the two bits 16–17
 * past the last entry as the OptOutResult value.
 */
package unnamed

object BitStringParser {
    @JvmStatic
    fun parseBits(bits: String): OptOutResult {
        var index: Int
        val maxVendorId: Int
        if (24 <= bits.length) {
            val substring = bits.substring(12, 24)
            // If the count is not binary, or the string is shorter than 24 characters, the count
            // is 0 and no entries are skipped.
            maxVendorId = substring.toIntOrNull(2) ?: 0
        } else {
            maxVendorId = 0
        }
        index = 24

        // Each entry holds one Fibonacci-coded value, or two when its leading bit is 1
        repeat(maxVendorId) {
            // On a truncated string the loop stops advancing instead of throwing.
            if (index >= bits.length) return@repeat
            val xIsOne = bits[index] == '1'
            index = BitUtils.readFibonacciCode(bits, index + 1).second
            if (xIsOne) {
                index = BitUtils.readFibonacciCode(bits, index).second
            }
        }

        // For example, if the entries end at index 30, bits 46..47 are read, and "10" gives 2.
        val value = if (index + 18 <= bits.length) {
            bits.substring(index + 16, index + 18).toIntOrNull(2)
        } else {
            null
        }

        return OptOutResult(value, null)
    }
}
