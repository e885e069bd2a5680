package net.almenex.renderer.standalone;

/**
 * Holds one interstitial in a final field so it can be passed around as a single value.
 */
public final class InterstitialHolder {
    public final MNetInterstitial interstitial;

    public InterstitialHolder(MNetInterstitial interstitial) {
        this.interstitial = interstitial;
    }
}
