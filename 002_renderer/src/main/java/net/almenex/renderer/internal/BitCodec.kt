/*
 * Turns URL-safe Base64 into a string of '0' and '1' characters and reads fields from it, either
 * fixed-width unsigned integers or Fibonacci-coded values ending in "11". Callers decode once and
 * then pass the bit string and positions to readBits or decodeFibonacci, advancing the index
 * themselves.
 */
package net.almenex.renderer.internal

import android.util.Base64

object BitCodec {
    fun toBinaryByte(byte: Byte): CharSequence {
        // Masking maps negative bytes into 0–255, so −1 becomes "11111111".
        val int = byte.toInt() and 0xFF
        val string = Integer.toString(int, 2)
        return string.padStart(8, '0')
    }

    fun base64Decode(input: String): String {
        // Restores stripped padding, so a 6-character input gets two "=".
        val padding = "=".repeat((4 - (input.length % 4)) % 4)
        val paddedInput = input + padding
        val bytes = Base64.decode(paddedInput, Base64.URL_SAFE or Base64.NO_WRAP)
        // Convert bytes to binary string (MSB first)
        return bytes.joinToString(separator = "") { toBinaryByte(it) }
    }

    @JvmStatic
    fun readBits(start: Int, length: Int, source: String): Int {
        // A read past the end gives 0 instead of throwing.
        if (start + length > source.length) return 0
        val bits = source.substring(start, start + length)
        return bits.toIntOrNull(2) ?: 0
    }

    @JvmStatic
    fun decodeFibonacci(bits: String, startIndex: Int): Pair<Int, Int> {
        // Find "11"
        val endIdx = bits.indexOf("11", startIndex)
        // Without a terminator the result is 0, and the string length is returned as the next
        // index.
        if (endIdx < 0) return Pair(0, bits.length)
        val code = bits.substring(startIndex, endIdx + 2)
        var sum = 0
        var a = 1
        var b = 2
        // Each bit before the final '1' adds the next Fibonacci term 1, 2, 3, 5 and so on, so
        // "0011" sums to 3 and the next index is startIndex + 4.
        for (i in 0 until code.length - 1) {
            if (code[i] == '1') sum += a
            val temp = a + b
            a = b
            b = temp
        }
        return Pair(sum, startIndex + code.length)
    }
}
