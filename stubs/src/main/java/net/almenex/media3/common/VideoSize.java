/* Stand-in for media3's VideoSize (net.almenex.media3 build): width and height in pixels. */
package net.almenex.media3.common;

public final class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
