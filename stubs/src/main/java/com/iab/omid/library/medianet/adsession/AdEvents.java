/* Stand-in for the Open Measurement SDK AdEvents: records each call in its session's getEvents(). */
package com.iab.omid.library.medianet.adsession;

import com.iab.omid.library.medianet.adsession.media.VastProperties;

public final class AdEvents {
    private final AdSession session;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("adSession is null");
        }
        return new AdEvents(adSession);
    }

    public void loaded() {
        session.getEvents().add("loaded");
    }

    public void loaded(VastProperties vastProperties) {
        session.getEvents().add("loaded(" + vastProperties + ")");
    }

    /**
     * Only logs the call; the real SDK sends the impression to verification scripts.
     */
    public void impressionOccurred() {
        session.getEvents().add("impressionOccurred");
    }
}
