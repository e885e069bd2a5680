/*
 * Contract for a video player: its view, mute control, observable playing, progress and
 * playback-state flows, URL loading, play, pause and destroy.
 */
package unnamed;

import android.view.View;

import kotlinx.coroutines.flow.MutableStateFlow;

public interface VideoPlayer {
   View getView();

   boolean isMuted();

   void setMuted(boolean muted);

   MutableStateFlow isPlaying();

   MutableStateFlow getProgressState();

   MutableStateFlow getPlaybackState();

   void loadUrl(String url);

   void play();

   void pause();

   void destroy();
}
