/* Stand-in for the Open Measurement SDK VastProperties: skip offset, autoplay flag and position. */
package com.iab.omid.library.medianet.adsession.media;

public final class VastProperties {
    private final boolean skippable;
    private final float skipOffset;
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(boolean skippable, float skipOffset, boolean autoPlay, Position position) {
        if (position == null) {
            throw new IllegalArgumentException("position is null");
        }
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForSkippableMedia(float skipOffset, boolean isAutoPlay,
            Position position) {
        return new VastProperties(true, skipOffset, isAutoPlay, position);
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean isAutoPlay, Position position) {
        // Unlike the OM SDK class, which leaves the skip offset null for non-skippable media, this
        // stub stores 0.
        return new VastProperties(false, 0f, isAutoPlay, position);
    }

    @Override
    public String toString() {
        return (skippable ? "skippable offset=" + skipOffset : "non-skippable") + " autoPlay=" + autoPlay + " " + position;
    }
}
