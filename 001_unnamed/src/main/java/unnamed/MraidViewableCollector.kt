package unnamed

import net.almenex.renderer.logging.MNetLogger

/**
 * Pushes viewability changes to the MRAID bridge and fires a telemetry log event.
 */
internal class MraidViewableCollector(private val bridge: MraidBridge) {

  /**
   * Calls `mraidbridge.setIsViewable(bool)` on the bridge and logs the viewable change.
   */
  fun onViewableChanged(viewable: Boolean) {
    // The Boolean becomes the bare JavaScript literal true or false.
    bridge.evaluateScript("mraidbridge.setIsViewable($viewable)")
    MNetLogger.i("TELEMETRY", "evtid=renvidevents&evttyp=2104&name=mraid_viewablechange_event&viewable=$viewable")
  }
}
