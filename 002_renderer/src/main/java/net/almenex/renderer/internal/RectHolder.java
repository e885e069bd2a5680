/*
 * Holds one DisplayRectScaler, fixed when the holder is built.
 */
package net.almenex.renderer.internal;

public final class RectHolder {
    public final DisplayRectScaler rects;

    public RectHolder(DisplayRectScaler rects) {
        this.rects = rects;
    }
}
