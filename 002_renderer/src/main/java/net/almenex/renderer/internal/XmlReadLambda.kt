/*
 * Forwards the parser to readXml in the same coroutine scope and returns its result unchanged.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.CoroutineScope
import org.xmlpull.v1.XmlPullParser

private suspend fun CoroutineScope.readXmlLambda(parser: XmlPullParser): LabeledList? {
    return readXml(parser)
}
