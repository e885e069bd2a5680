package unnamed

/**
 * A persisted log event waiting to be re-sent.
 *
 * @property timestamp Original creation time in epoch millis.
 * @property url Full beacon log URL ready for re-sending.
 * @property attempts Number of retry attempts already made.
 */
internal data class PendingLogEvent(
  val timestamp: Long,
  val url: String,
  val attempts: Int
)
