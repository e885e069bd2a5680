/*
 * Scans a string of '0' and '1' characters from a given bit offset. It reads a 16-bit value, then
 * a flag bit that picks one of two layouts: a plain data run of that many bits, or a 12-bit count
 * of entries that are each checked against 142. It returns whether 142 was found and the bit
 * offset just past the segment, with null as the offset when the string ends early.
 */
package net.almenex.renderer.internal;

import kotlin.Pair;
import kotlin.text.StringsKt;

public final class SegmentParser {

    // Reads a 16-bit value and either a bit flag or a list of ranges, looking for the value 142.
    public Pair<Boolean, Integer> parseSegment(String binaryData, int startRangeBits) {
        int extensionStartBit = startRangeBits + 16;

        // The 16 value bits and the flag bit must all be present; for example, startRangeBits 0
        // needs a length of at least 17.
        if (extensionStartBit + 1 > binaryData.length())
            return new Pair<Boolean, Integer>(false, null);

        Integer parsedProfile = StringsKt.toIntOrNull(binaryData.substring(startRangeBits, extensionStartBit), 2);
        // toIntOrNull with radix 2 gives null for any character other than 0 or 1, and that null
        // falls back to 0 here.
        int profile = parsedProfile != null ? parsedProfile : 0;
        boolean hasConfig = extensionStartBit < binaryData.length() && binaryData.charAt(extensionStartBit) == '1';

        int subStartBit = startRangeBits + 17;

        if (!hasConfig) {
            // The data run follows the flag bit, so start 0 with value 5 ends at bit 22.
            int dataEndBit = subStartBit + profile;
            if (dataEndBit > binaryData.length())
                return new Pair<Boolean, Integer>(false, null);

            // When the value is at least 142, the run reaches start+159, so bit start+158 (the
            // run's 142nd bit) is always in range at this point.
            int flagBit = startRangeBits + 158;
            boolean hasFound = profile >= 142 && flagBit < binaryData.length() && binaryData.charAt(flagBit) == '1';
            return new Pair<Boolean, Integer>(hasFound, dataEndBit);
        }

        // hasConfig
        int avgDataOffsetBits = subStartBit + 12;
        if (avgDataOffsetBits > binaryData.length())
            return new Pair<Boolean, Integer>(false, null);

        // The count is 12 bits wide, so there are at most 4095 entries; for example, bits
        // 000000000010 mean two entries starting at start+29.
        Integer parsedChannelCount = StringsKt.toIntOrNull(binaryData.substring(subStartBit, avgDataOffsetBits), 2);
        int channelCount = parsedChannelCount != null ? parsedChannelCount : 0;

        int currentChannelStartBit = avgDataOffsetBits;
        boolean hasFound = false;

        // Each entry opens with a flag: set means 33 bits (the flag plus two 16-bit bounds), clear
        // means 17 bits (the flag plus one value). A match also needs the leading value to be at
        // least 142, and a truncated entry returns the match so far with a null offset.
        for (int i = 0; i < channelCount; i++) {
            int profileReadStart = currentChannelStartBit + 1;
            if (profileReadStart > binaryData.length())
                return new Pair<Boolean, Integer>(hasFound, null);

            boolean hasConfigAtChannel = currentChannelStartBit < binaryData.length() && binaryData.charAt(currentChannelStartBit) == '1';

            if (hasConfigAtChannel) {
                currentChannelStartBit += 33;
                if (currentChannelStartBit > binaryData.length())
                    return new Pair<Boolean, Integer>(hasFound, null);

                int minProfile = BitCodec.readBits(profileReadStart, 16, binaryData);
                int maxProfile = BitCodec.readBits(profileReadStart + 16, 16, binaryData);

                if (profile >= 142 && minProfile <= 142 && 142 <= maxProfile) {
                    hasFound = true;
                }
            } else {
                currentChannelStartBit += 17;
                if (currentChannelStartBit > binaryData.length())
                    return new Pair<Boolean, Integer>(hasFound, null);

                int streamProfile = BitCodec.readBits(profileReadStart, 16, binaryData);
                if (profile >= 142 && streamProfile == 142) {
                    hasFound = true;
                }
            }
        }
        return new Pair<Boolean, Integer>(hasFound, currentChannelStartBit);
    }
}
