/*
 * Contract for a video player: transport controls, source loading and muting, MutableStateFlows
 * for playing, volume, buffering and progress, a Pair snapshot from getPlaybackState, and the View
 * that renders it.
 */
package net.almenex.renderer.internal;

import android.view.View;

import kotlin.Pair;

import kotlinx.coroutines.flow.MutableStateFlow;

public interface VideoPlayer {

    void play();
    void pause();
    void stop();
    void destroy();

    void loadSource(String url);
    void setMuted(boolean mute);

    boolean isReady();

    MutableStateFlow<Boolean> isPlaying();
    MutableStateFlow<Boolean> getVolumeState();
    MutableStateFlow<Boolean> getBufferingState();
    MutableStateFlow<Pair<Long, Long>> getProgressState();
    Pair<Long, Long> getPlaybackState();

    View getView();

}
