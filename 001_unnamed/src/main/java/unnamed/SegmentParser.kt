/*
 * Walks a string of '0' and '1' characters: a 16-bit type value, then a flag bit that selects
 * either a counted list of link entries or a field whose length is the type value. A list entry is
 * one kind bit followed by either two 16-bit bounds or a single 16-bit value. The key counts as
 * found when a range covers 142 or a value equals 142, and only when the type value is at least
 * 142. Any truncation yields a null offset.
 */
package unnamed

import kotlin.Pair

/**
 * Reads a bit-string record starting at [startBit] and reports whether it marks id 142,
 * together with the bit offset just past the record (null when the input is too short).
 */
class SegmentParser {
    fun parseSegment(line: String, startBit: Int): Pair<Boolean, Int?> {
        var currentBit = startBit
        val typeEndBit = currentBit + 16
        // Requires the 16 type bits plus the flag bit, so startBit 0 needs a length of at least
        // 17.
        if (typeEndBit + 1 > line.length) return Pair(false, null)

        val typeVal = if (typeEndBit <= line.length) {
            line.substring(currentBit, typeEndBit).toIntOrNull(2) ?: 0
        } else 0
        currentBit = typeEndBit

        val isLinkList = currentBit < line.length && line[currentBit] == '1'
        if (isLinkList) {
            currentBit += 1
            val countEndBit = currentBit + 12
            if (countEndBit > line.length) return Pair(false, null)
            val count = if (countEndBit <= line.length) {
                line.substring(currentBit, countEndBit).toIntOrNull(2) ?: 0
            } else 0
            currentBit = countEndBit

            // Smaller types still have every entry consumed so that the end offset is right, but
            // they can never report the key.
            val needsKey = typeVal >= 142
            var hasKey = false
            var ln = 0

            while (ln < count) {
                val typeEnd2 = currentBit + 1
                // A cut-off list keeps any key already found but reports no offset.
                if (typeEnd2 > line.length) return Pair(hasKey, null)
                val linkType = if (currentBit < line.length) line[currentBit] else '0'
                currentBit = typeEnd2

                if (linkType == '1') {
                    val refEnd = currentBit + 32
                    if (refEnd > line.length) return Pair(hasKey, null)
                    // typeEnd2 equals currentBit here, so refA and refB are the two consecutive
                    // 16-bit halves after the kind bit.
                    val refA = BitUtils.readBitsAsInt(typeEnd2, 16, line)
                    val refB = BitUtils.readBitsAsInt(currentBit + 16, 16, line)
                    currentBit = refEnd
                    if (needsKey && refA <= 142 && 142 <= refB) {
                        hasKey = true
                    }
                } else {
                    val refEnd = currentBit + 16
                    if (refEnd > line.length) return Pair(hasKey, null)
                    val refA = BitUtils.readBitsAsInt(typeEnd2, 16, line)
                    currentBit = refEnd
                    if (needsKey && refA == 142) {
                        hasKey = true
                    }
                }
                ln++
            }
            return Pair(hasKey, currentBit)
        } else {
            // A bit field of typeVal bits follows the flag bit
            val nameEnd = currentBit + 1 + typeVal
            if (nameEnd > line.length) return Pair(false, null)
            var hasKey = false
            if (typeVal >= 142) {
                // Offset 158 is 16 type bits, the flag, then field index 141; that bit exists
                // because the field is at least 142 bits long.
                val encCheckBit = startBit + 158
                hasKey = encCheckBit < line.length && line[encCheckBit] == '1'
            }
            return Pair(hasKey, nameEnd)
        }
    }
}
