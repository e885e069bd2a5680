/*
 * Immutable pair of pixel width and height with value equality, so two instances with the same
 * sizes compare equal and hash the same.
 */
package net.almenex.renderer.internal;

/** Screen dimensions in physical pixels. */
public final class ScreenData {
    public final int widthPx;
    public final int heightPx;

    public ScreenData(int widthPx, int heightPx) {
        this.widthPx = widthPx;
        this.heightPx = heightPx;
    }

    @Override
    public final String toString() {
        return "ScreenData(widthPx=" + widthPx + ", heightPx=" + heightPx + ')';
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the value itself, so 1080 x 2340 hashes to 1080 * 31 + 2340 =
        // 35820.
        return Integer.hashCode(heightPx) + Integer.hashCode(widthPx) * 31;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScreenData)) {
            return false;
        }
        ScreenData other = (ScreenData) o;
        return widthPx == other.widthPx && heightPx == other.heightPx;
    }
}
