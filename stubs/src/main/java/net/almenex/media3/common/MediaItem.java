/* Stand-in for media3's MediaItem (net.almenex.media3 build): just the URI string it was made from. */
package net.almenex.media3.common;

public final class MediaItem {
    /** The URI or file path given to fromUri; read by the stand-in ExoPlayer. */
    public final String uri;

    private MediaItem(String uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(String uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri is null");
        }
        return new MediaItem(uri);
    }
}
