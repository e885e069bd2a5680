/*
 * Lenient double parsing helper built on Kotlin string extensions.
 */
package net.almenex.renderer.internal;

import kotlin.text.StringsKt;

public abstract class DoubleParser {

    /**
     * Parses the trimmed string as a {@link Double}, or returns {@code null}.
     */
    public static Double parseDoubleOrNull(String value) {
        // Whitespace is trimmed first, so " 2.5 " gives 2.5, while "2.5px" gives null.
        return StringsKt.toDoubleOrNull(StringsKt.trim(value).toString());
    }
}
