/*
 * Event named "open" that holds the Android Uri to open.
 */
package net.almenex.renderer.internal;

import android.net.Uri;

/**
 * The "open" command for a clicked URI.
 */
public final class OpenCommand extends Event {

    public final Uri uri;

    public OpenCommand(Uri uri) {
        super("open");
        this.uri = uri;
    }
}
