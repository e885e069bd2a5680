/*
 * Stand-in for the Open Measurement SDK entry point (com.iab.omid.library.medianet build), written
 * from the project's calls. activate only sets a process-wide flag; nothing is loaded or sent.
 */
package com.iab.omid.library.medianet;

import android.content.Context;

public final class Omid {
    private static volatile boolean active;

    private Omid() {
    }

    /** Marks the SDK active. A null context is refused. */
    public static void activate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        active = true;
    }

    /** True once activate has succeeded in this process. */
    public static boolean isActive() {
        return active;
    }

    public static String getVersion() {
        return "stand-in";
    }
}
