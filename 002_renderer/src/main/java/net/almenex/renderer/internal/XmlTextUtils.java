/*
 * Holds one static helper that reads the pull parser's text for the current event and trims it
 * with Kotlin's trim.
 */
package net.almenex.renderer.internal;

import kotlin.text.StringsKt;

import org.xmlpull.v1.XmlPullParser;

public abstract class XmlTextUtils {
    /** Reads and trims the parser's current text; the result is not used. */
    public static void readTrimmedText(XmlPullParser parser) {
        String value = parser.getText();
        StringsKt.trim(value).toString();
    }
}
