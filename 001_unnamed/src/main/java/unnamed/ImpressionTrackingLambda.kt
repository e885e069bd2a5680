package unnamed

/**
 * Fires one impression URL through the store's loader.
 */
class ImpressionTrackingLambda(private val store: ImpressionRepository, private val url: String) {
    suspend operator fun invoke() {
        val result = this.store.imageLoader.load(url)
        // Keep the impression for a later retry when the send asks for it
        if (result == SendResult.PERSIST) {
            // Queued with zero attempts and the current time; dropped if no store exists.
            this.store.impressionStore?.appendEvent(
                PendingImpression(
                    0, System.currentTimeMillis(), url
                )
            )
        }
    }
}
