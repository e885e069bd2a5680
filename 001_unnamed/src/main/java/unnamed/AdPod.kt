/*
 * Groups a pod identifier, possibly null, with its ordered list of VAST ads.
 */
package unnamed

class AdPod(
    val podId: String?,
    val ads: List<VastAd>,
)
