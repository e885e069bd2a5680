package unnamed

import kotlinx.coroutines.CoroutineScope
import org.xmlpull.v1.XmlPullParser

// Coroutine body that parses the given XML document.
internal fun xmlParseLambda(parser: XmlPullParser): suspend CoroutineScope.() -> Any? = {
    BatchSuspendFunctions.parseXml(parser)
}
