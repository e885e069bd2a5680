/*
 * Stand-in for the Open Measurement SDK AdSession. Every call made on the session, and on the
 * AdEvents and MediaEvents built for it, is appended as a short text line to an in-memory list
 * that getEvents() returns, e.g. "registerAdView(WebView)", "start", "impressionOccurred",
 * "volumeChange(0.0)", "finish". Nothing is measured or sent. sessions() lists every session
 * created in this process, oldest first, so a host or test can read what the SDK did.
 */
package com.iab.omid.library.medianet.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSession {
    private static final List<AdSession> SESSIONS = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private AdSession() {
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("configuration and context are required");
        }
        AdSession session = new AdSession();
        session.events.add("createAdSession(" + configuration + "; " + context + ")");
        SESSIONS.add(session);
        return session;
    }

    public void registerAdView(View adView) {
        if (adView == null) {
            throw new IllegalArgumentException("adView is null");
        }
        events.add("registerAdView(" + adView.getClass().getSimpleName() + ")");
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (view == null) {
            throw new IllegalArgumentException("view is null");
        }
        events.add("addFriendlyObstruction(" + purpose + ", " + detailedReason + ")");
    }

    public void start() {
        events.add("start");
    }

    public void finish() {
        events.add("finish");
    }

    /** A copy of the list of sessions created so far, oldest first. */
    public static List<AdSession> sessions() {
        synchronized (SESSIONS) {
            return new ArrayList<>(SESSIONS);
        }
    }

    /**
     * The live, thread-safe list of calls recorded for this session, oldest first. The stand-in
     * AdEvents and MediaEvents append to it as well.
     */
    public List<String> getEvents() {
        return events;
    }
}
