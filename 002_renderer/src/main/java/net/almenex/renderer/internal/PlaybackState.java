package net.almenex.renderer.internal;

/**
 * Base type for video playback state updates.
 */
public abstract class PlaybackState {}
