/*
 * Immutable screen size in pixels, with value equality on width and height.
 */
package unnamed;

public final class ScreenSize {
    public final int widthPx;
    public final int heightPx;

    public ScreenSize(int widthPx, int heightPx) {

        this.widthPx = widthPx;
        this.heightPx = heightPx;
    }

    public String toString() {
        // Prints ScreenData rather than the class name.
        return "ScreenData(widthPx=" + this.widthPx + ", heightPx=" + this.heightPx + ')';
    }

    public int hashCode() {

        // The hash is 31*width + height; for example, 1080x1920 gives 33480 + 1920 = 35400.
        return (Integer.hashCode(this.widthPx)) * 31 + Integer.hashCode(this.heightPx);

    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ScreenSize)) {
            return false;
        } else {
            ScreenSize that = (ScreenSize) other;
            if (this.widthPx != that.widthPx) {
                return false;
            } else {
                return this.heightPx == that.heightPx;
            }
        }
    }
}
