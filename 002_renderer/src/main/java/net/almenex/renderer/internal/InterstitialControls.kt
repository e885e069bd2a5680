package net.almenex.renderer.internal

/**
 * Display, close/skip and end-card settings for an interstitial ad.
 */
internal data class InterstitialControls(
  val backButtonEnabled: Boolean,
  val closeAfterFinish: Boolean,
  val adBackgroundColor: String,
  val adBackgroundImage: String,
  val closeButtonIconSizeDp: Int,
  // Close and skip controls
  val closePosition: String,
  val skipOffsetMs: Long,
  val skipTimerMs: Long,
  val skipLabel: String,
  val skipPosition: String,
  val skipButtonColor: String,
  val skipTextColor: String,
  // End-card / companion settings
  val endCardDisplayEnabled: Boolean,
  val endCardVideoEnabled: Boolean,
  val endCardDisplayDelayTimerMs: Long,
  val endCardCloseDelayTimerMs: Long,
  val companionDurationTimerMs: Long,
  val companionCloseDelayTimerMs: Long,
)
