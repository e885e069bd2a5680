/*
 * Stand-in for the Open Measurement SDK MediaEvents: records each call in its session's
 * getEvents(). Volumes outside 0..1 are refused with IllegalArgumentException.
 */
package com.iab.omid.library.medianet.adsession.media;

import com.iab.omid.library.medianet.adsession.AdSession;

public final class MediaEvents {
    private final AdSession session;

    private MediaEvents(AdSession session) {
        this.session = session;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("adSession is null");
        }
        return new MediaEvents(adSession);
    }

    /**
     * Records any duration; the real SDK throws IllegalArgumentException for a duration of zero or
     * less.
     */
    public void start(float duration, float mediaPlayerVolume) {
        checkVolume(mediaPlayerVolume);
        record("start(" + duration + ", " + mediaPlayerVolume + ")");
    }

    public void firstQuartile() {
        record("firstQuartile");
    }

    public void midpoint() {
        record("midpoint");
    }

    public void thirdQuartile() {
        record("thirdQuartile");
    }

    public void complete() {
        record("complete");
    }

    public void pause() {
        record("pause");
    }

    public void resume() {
        record("resume");
    }

    public void skipped() {
        record("skipped");
    }

    public void volumeChange(float mediaPlayerVolume) {
        checkVolume(mediaPlayerVolume);
        record("volumeChange(" + mediaPlayerVolume + ")");
    }

    public void playerStateChange(PlayerState playerState) {
        record("playerStateChange(" + playerState + ")");
    }

    public void adUserInteraction(InteractionType interactionType) {
        record("adUserInteraction(" + interactionType + ")");
    }

    private void record(String event) {
        session.getEvents().add(event);
    }

    private static void checkVolume(float volume) {
        if (volume < 0f || volume > 1f) {
            throw new IllegalArgumentException("volume out of range 0..1: " + volume);
        }
    }
}
