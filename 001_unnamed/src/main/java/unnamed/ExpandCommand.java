/*
 * Player command named expand, which carries a URI argument.
 */
package unnamed;

import android.net.Uri;

public final class ExpandCommand extends PlayerCommand {
    public final Uri uri;

    public ExpandCommand(Uri uri) {
        super("expand");
        this.uri = uri;
    }
}
