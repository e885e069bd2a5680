package net.almenex.renderer.internal;

/**
 * Countdown start offset: either absolute millis ({@link OffsetMillis}) or a percent of the
 * duration ({@link OffsetPercent}).
 */
public abstract class OffsetSpec {}
