/*
 * Writes the VAST mute flag into a private SharedPreferences file through the application context;
 * apply() saves it asynchronously without blocking the caller.
 */
package net.almenex.renderer.internal;

import android.content.Context;

/** Stores the VAST audio mute preference. */
public abstract class MuteSettings {
    public static void setVastAudioMuted(Context context, boolean muted) {
        context.getApplicationContext().getSharedPreferences("mnet_renderer_config", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("vast_audio_muted", muted)
                .apply();
    }
}
