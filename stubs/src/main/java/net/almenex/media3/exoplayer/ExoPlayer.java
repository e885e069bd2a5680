/*
 * Stand-in for media3's ExoPlayer (net.almenex.media3 build), written from the project's calls. It
 * decodes nothing; it is a small state machine that keeps time:
 *
 *  - setMediaItem then prepare: STATE_BUFFERING and then STATE_READY are reported to listeners from
 *    the main Looper (android.os.Handler), so under Robolectric they arrive when the looper idles.
 *  - Duration and video size come from android.media.MediaMetadataRetriever on the item's URI
 *    (local files and content URIs only; http(s) is not opened, so there is no network). When that
 *    yields no duration, DEFAULT_DURATION_MS (10 000 ms) is used. A known size is reported through
 *    onVideoSizeChanged just before STATE_READY.
 *  - While playing (play() called and STATE_READY) the position advances with
 *    SystemClock.uptimeMillis(); when it reaches the duration, STATE_ENDED is reported.
 *  - onRenderedFirstFrame is reported once per item, the first time it is ready with a surface set.
 *  - seekTo after the end reports BUFFERING and READY again; stop() and release() cancel pending
 *    work and report nothing. No PlaybackException is ever raised.
 *
 * Call it from the main thread, as the project does.
 */
package net.almenex.media3.exoplayer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.almenex.media3.common.C;
import net.almenex.media3.common.MediaItem;
import net.almenex.media3.common.Player;
import net.almenex.media3.common.VideoSize;

public final class ExoPlayer implements Player {
    /** Duration used when the media's own duration cannot be read. */
    private static final long DEFAULT_DURATION_MS = 10_000L;
    /** Before prepare, after stop and after release. */
    private static final int STATE_IDLE = 1;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = this::checkEnded;

    private MediaItem mediaItem;
    private Surface surface;
    private float volume = 1f;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean firstFrameReported;
    private long durationMs = C.TIME_UNSET;
    /** Position at the moment the clock last stopped or started. */
    private long positionMs;
    /** uptimeMillis when the position started advancing, or -1 while it stands still. */
    private long clockStartMs = -1;

    private ExoPlayer(Context context) {
        this.context = context;
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("context is null");
            }
            this.context = context;
        }

        public ExoPlayer build() {
            return new ExoPlayer(context);
        }
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        handler.post(this::maybeReportFirstFrame);
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /** Replaces the media: back to idle at position 0, so prepare must be called again. */
    public void setMediaItem(MediaItem mediaItem) {
        handler.removeCallbacksAndMessages(null);
        stopClock();
        this.mediaItem = mediaItem;
        state = STATE_IDLE;
        durationMs = C.TIME_UNSET;
        positionMs = 0;
        firstFrameReported = false;
    }

    /** Does nothing without a media item or when already prepared. */
    public void prepare() {
        if (mediaItem == null || state != STATE_IDLE) {
            return;
        }
        bufferThenReady(true);
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return playWhenReady && state == Player.STATE_READY;
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (clockStartMs >= 0) {
            position += SystemClock.uptimeMillis() - clockStartMs;
        }
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    public void seekTo(long positionMs) {
        stopClock();
        long target = Math.max(0, positionMs);
        this.positionMs = durationMs == C.TIME_UNSET ? target : Math.min(target, durationMs);
        if (state == Player.STATE_ENDED && this.positionMs < durationMs) {
            bufferThenReady(false);
        } else {
            startClockIfPlaying();
        }
    }

    /** Halts playback and drops pending state reports; the player goes idle. */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        stopClock();
        state = STATE_IDLE;
    }

    public void release() {
        stop();
        listeners.clear();
        mediaItem = null;
        surface = null;
    }

    private void setPlayWhenReady(boolean playWhenReady) {
        stopClock();
        this.playWhenReady = playWhenReady;
        startClockIfPlaying();
    }

    /** Goes to BUFFERING now, reports it from the looper, then (one message later) becomes READY. */
    private void bufferThenReady(boolean readMedia) {
        stopClock();
        state = Player.STATE_BUFFERING;
        handler.post(() -> {
            for (Player.Listener listener : listeners) {
                listener.onPlaybackStateChanged(Player.STATE_BUFFERING);
            }
            handler.post(() -> {
                if (readMedia) {
                    readMedia();
                }
                setState(Player.STATE_READY);
                maybeReportFirstFrame();
            });
        });
    }

    /** Sets the duration from the media (or the default) and reports a known video size. */
    private void readMedia() {
        long duration = 0;
        int width = 0;
        int height = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Uri uri = Uri.parse(mediaItem.uri);
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(context, uri);
                duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                width = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            }
        } catch (RuntimeException unreadable) {
            // Unreadable media: the default duration applies and no size is reported.
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing to do.
            }
        }
        durationMs = duration > 0 ? duration : DEFAULT_DURATION_MS;
        if (width > 0 && height > 0) {
            VideoSize size = new VideoSize(width, height);
            for (Player.Listener listener : listeners) {
                listener.onVideoSizeChanged(size);
            }
        }
    }

    private static long parse(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void setState(int newState) {
        stopClock();
        state = newState;
        startClockIfPlaying();
        for (Player.Listener listener : listeners) {
            listener.onPlaybackStateChanged(newState);
        }
    }

    private void maybeReportFirstFrame() {
        if (!firstFrameReported && surface != null
                && (state == Player.STATE_READY || state == Player.STATE_ENDED)) {
            firstFrameReported = true;
            for (Player.Listener listener : listeners) {
                listener.onRenderedFirstFrame();
            }
        }
    }

    /** Freezes the position where it is and cancels the pending end check. */
    private void stopClock() {
        positionMs = getCurrentPosition();
        clockStartMs = -1;
        handler.removeCallbacks(endCheck);
    }

    /** Starts advancing the position when playing, with an end check due when it reaches the duration. */
    private void startClockIfPlaying() {
        if (!isPlaying()) {
            return;
        }
        clockStartMs = SystemClock.uptimeMillis();
        handler.postDelayed(endCheck, Math.max(0, durationMs - positionMs));
    }

    private void checkEnded() {
        stopClock();
        if (positionMs >= durationMs) {
            setState(Player.STATE_ENDED);
        } else {
            startClockIfPlaying();
        }
    }
}
