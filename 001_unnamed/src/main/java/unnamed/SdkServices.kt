package unnamed

/**
 * Facade for core SDK services.
 */
data class SdkServices(
    val configManager: ConfigManager,
    val eventLogger: EventLogger,
    val crashReporter: CrashReporter,
    val impressionTracker: ImpressionTracker2,
    val advertisingIdProvider: AdvertisingIdProvider,
    val bannerRenderer: BannerRenderer,
    val interstitialRenderer: InterstitialRenderer
)
