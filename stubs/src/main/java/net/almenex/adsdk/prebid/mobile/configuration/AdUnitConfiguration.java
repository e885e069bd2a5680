// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.configuration;

import java.util.UUID;

/** Settings of one ad unit. The fingerprint is a random id fixed for the life of the object. */
public class AdUnitConfiguration {

    private final String configId;
    private final boolean rewarded;
    private final String fingerprint = UUID.randomUUID().toString();

    /** configId may be null. */
    public AdUnitConfiguration(String configId, boolean rewarded) {
        this.configId = configId;
        this.rewarded = rewarded;
    }

    /** May be null. */
    public String getConfigId() {
        return configId;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public boolean isRewarded() {
        return rewarded;
    }
}
