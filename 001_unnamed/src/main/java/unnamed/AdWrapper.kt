/*
 * Wraps a VAST ad as one kind of SSAI manifest result.
 */
package unnamed

class Ad(val ad: VastAd) : SsaiManifestResult()
