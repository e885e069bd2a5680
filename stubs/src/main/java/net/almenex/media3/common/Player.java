/*
 * Stand-in for media3's Player (net.almenex.media3 build): the playback state constants and the
 * Listener interface that the project uses. All listener methods default to doing nothing.
 */
package net.almenex.media3.common;

public interface Player {
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onRenderedFirstFrame() {
        }

        default void onVideoSizeChanged(VideoSize videoSize) {
        }

        default void onPlayerError(PlaybackException error) {
        }
    }
}
