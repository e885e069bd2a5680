/*
 * Holds one MNetInterstitial in a final field, set only by the constructor.
 */
package net.almenex.renderer.standalone;

public final class AdHolder {
    public final MNetInterstitial interstitial;

    public AdHolder(MNetInterstitial interstitial) {
        this.interstitial = interstitial;
    }
}
