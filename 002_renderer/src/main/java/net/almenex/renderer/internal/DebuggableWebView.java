/*
 * WebView built on the application context that turns on remote content debugging when the app is
 * debuggable. It carries an optional callback that the owner can run before destroying it.
 */
package net.almenex.renderer.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.Nullable;

public final class DebuggableWebView extends WebView {
    public Function0 onBeforeDestroy;
    public DebuggableWebView(Context context) {
        // Using the application context keeps this view from holding a reference to the calling
        // activity.
        super(context.getApplicationContext());
        // Remote debugging only for debuggable builds.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // The setting is static and applies to every WebView in the process.
            setWebContentsDebuggingEnabled(true);
        }
    }
    @Nullable
    public final Function0<Unit> getOnBeforeDestroy() {
        return this.onBeforeDestroy;
    }
    public final void setOnBeforeDestroy(@Nullable Function0<Unit> onBeforeDestroyCallback) {
        this.onBeforeDestroy = onBeforeDestroyCallback;
    }
}
