package net.almenex.renderer.internal;

public final class ElapsedState extends PlaybackState {
    public final long elapsed;
    public ElapsedState(long j) {
        this.elapsed = j;
    }
}
