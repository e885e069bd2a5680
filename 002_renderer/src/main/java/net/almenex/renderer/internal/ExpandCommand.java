/*
 * Event named "expand" that carries an Android Uri, which may be null.
 */
package net.almenex.renderer.internal;

import android.net.Uri;

/**
 * The "expand" command, carrying an optional URI.
 */
public final class ExpandCommand extends Event {
    public final Uri uri;

    public ExpandCommand(Uri uri) {
        super("expand");
        this.uri = uri;
    }
}
