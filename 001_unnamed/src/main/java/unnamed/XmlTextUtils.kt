package unnamed

import org.xmlpull.v1.XmlPullParser

internal object XmlTextUtils {
    /** Trims the parser's current text; throws if the parser has no text. */
    fun readTrimmedText(parser: XmlPullParser, expression: String) {
        // The NullPointerException message names the given expression.
        val text = parser.text ?: throw NullPointerException("$expression must not be null")
        text.trim()
    }
}
