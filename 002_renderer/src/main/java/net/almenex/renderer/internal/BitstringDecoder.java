/*
 * Parses a string of '0' and '1' characters into an OptOutResult holding a two-bit field that sits
 * after a variable-length list skipped with BitCodec's Fibonacci decoding.
 */
package net.almenex.renderer.internal;

import kotlin.text.StringsKt;

public final class BitstringDecoder {
    // Reads the entry count from bits 12..24, skips the encoded entries and parses the 2-bit value that follows.
    public static OptOutResult decode(String str) {
        int count;
        Integer parsedCount;
        // A string shorter than 24 characters, or a count field that is not binary, gives a count
        // of zero, so decoding goes straight to the field.
        if (24 > str.length() || (parsedCount = StringsKt.toIntOrNull(str.substring(12, 24), 2)) == null) {
            count = 0;
        } else {
            count = parsedCount;
        }
        int i3 = 24;
        // Each entry is one flag bit followed by one Fibonacci number, or by two when the flag is
        // 1. The loop stops early at the end of the string.
        for (int i2 = 0; i2 < count && i3 < str.length(); i2++) {
            boolean z = str.charAt(i3) == '1';
            i3 = ((Number) BitCodec.decodeFibonacci(str, i3 + 1).getSecond()).intValue();
            if (z) {
                i3 = ((Number) BitCodec.decodeFibonacci(str, i3).getSecond()).intValue();
            }
        }
        int i4 = i3 + 16;
        int i5 = i3 + 18;
        // With zero entries, i3 stays 24 and characters 40 and 41 are read. If fewer characters
        // remain, the value is null.
        Integer intOrNull2 = i5 <= str.length() ? StringsKt.toIntOrNull(str.substring(i4, i5), 2) : null;
        return new OptOutResult(intOrNull2, null);
    }
}
