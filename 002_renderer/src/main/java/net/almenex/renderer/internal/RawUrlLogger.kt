package net.almenex.renderer.internal

import kotlinx.coroutines.CoroutineScope
import net.almenex.renderer.logging.MNetLogger

/** Logs [url] and hands it to [logger]. */
internal fun logRawUrl(url: String, logger: EventLogger): suspend CoroutineScope.() -> Unit = {
  MNetLogger.d("EventLogger", "raw URL → $url")
  logger.persist(url)
}
