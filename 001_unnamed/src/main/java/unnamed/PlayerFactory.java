/*
 * Factory contract that creates a player render handle from the environment, context, source,
 * session data, browser config, callbacks and an error callback.
 */
package unnamed;

import android.content.Context;

import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function0;

public interface PlayerFactory {
    RenderHandle createPlayer(RenderEnv env, Context context, String source, int apiVersion,
                              int sessionId, LinkedHashMap trackables, BrowserConfig browserConfig,
                              TrackingAdCallbacks callbacks, String errorLogTag, Function0 onError);
}
