/* Stand-in for the Open Measurement SDK AdSessionConfiguration: keeps the values it is built from. */
package com.iab.omid.library.medianet.adsession;

public final class AdSessionConfiguration {
    private final CreativeType creativeType;
    private final ImpressionType impressionType;
    private final Owner impressionOwner;
    private final Owner mediaEventsOwner;
    private final boolean isolateVerificationScripts;

    private AdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType,
            Owner impressionOwner, Owner mediaEventsOwner, boolean isolateVerificationScripts) {
        this.creativeType = creativeType;
        this.impressionType = impressionType;
        this.impressionOwner = impressionOwner;
        this.mediaEventsOwner = mediaEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }

    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType,
            ImpressionType impressionType, Owner impressionOwner, Owner mediaEventsOwner,
            boolean isolateVerificationScripts) {
        // Takes any values; the real SDK throws IllegalArgumentException for a null type or
        // impression owner, or an impression owner of NONE.
        return new AdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventsOwner,
                isolateVerificationScripts);
    }

    @Override
    public String toString() {
        return creativeType + " " + impressionType + " impressionOwner=" + impressionOwner
                + " mediaEventsOwner=" + mediaEventsOwner + " isolate=" + isolateVerificationScripts;
    }
}
