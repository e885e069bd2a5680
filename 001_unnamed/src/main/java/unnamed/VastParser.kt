package unnamed

import android.util.Xml
import java.io.StringReader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

/**
 * A parser class for parsing VAST (Video Ad Serving Template) XML.
 *
 * This class is responsible for parsing VAST XML data.
 *
 */
class VastParser {

    /**
     * Parses the VastXML data and returns a [ConfigBase] object.
     *
     * @param vast The VastXML data.
     *
     * @return A [ConfigBase] object containing the parsed VAST data, or a [MessageError] on failure.
     */
    suspend fun parseVast(vast: String): ConfigBase {
        try {
            StringReader(vast).use { reader ->
                val xmlParser = Xml.newPullParser().apply {
                    // With namespace processing off, tag names are matched with any prefix left in
                    // place.
                    setFeature(
                        XmlPullParser.FEATURE_PROCESS_NAMESPACES, false
                    )
                    setInput(reader)
                }
                // Only the pull parsing runs on the IO dispatcher. The reader is closed by use
                // once the result is returned.
                val adPod = withContext(Dispatchers.IO) {
                    xmlParser.readVast()
                }

                // A null from readVast means no Vast tag was found, and it is reported as a
                // MessageError.
                return adPod?.let {
                    ConfigHolder(
                        adPod
                    )
                } ?: MessageError("No Vast tag found")
            }
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            // Any other exception during parsing is returned as a MessageError instead of being thrown.
            return MessageError(ex.toString())
        }

    }

}
