/*
 * Parses a VAST XML string with a pull parser, namespace processing off, reading the document on
 * the IO dispatcher; any Exception other than cancellation, or a missing tag, becomes a
 * LoadFailure carrying the reason text.
 */
package net.almenex.renderer.internal

import android.util.Xml
import java.io.StringReader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

class VastParser {
    suspend fun parseVast(xml: String): RendererBase {
        return try {
            StringReader(xml).use { reader ->
                val parser = Xml.newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(reader)
                val vastTag = withContext(Dispatchers.IO) { readXml(parser) }
                if (vastTag != null) WrappedFailure(vastTag) else LoadFailure("No Vast tag found")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LoadFailure(e.toString())
        }
    }
}
