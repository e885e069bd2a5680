package unnamed

import android.content.Context

/**
 * SharedPreferences for renderer-level playback preferences (e.g. mute
 * state).
 */
internal object RendererPreferences {
    fun saveVastAudioMuted(context: Context, muted: Boolean) {
        // The application context avoids holding on to the caller's Activity, and apply() writes
        // to disk asynchronously.
        context.applicationContext.getSharedPreferences("mnet_renderer_config", Context.MODE_PRIVATE)
            .edit().putBoolean("vast_audio_muted", muted).apply()
    }
}
