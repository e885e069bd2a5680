/*
 * Bundles the SDK's shared services and renderers so they can be handed around as one value.
 */
package net.almenex.renderer.internal

internal data class SdkServices(
  val configManager: AdConfigManager,
  val eventLogger: EventLogger,
  val crashReporter: CrashReporter,
  val impressionTracker: ImpressionTracker,
  val advertisingIdProvider: AdvertisingIdProvider2,
  val bannerRenderer: BannerRenderer,
  val interstitialRenderer: InterstitialRenderer
)
