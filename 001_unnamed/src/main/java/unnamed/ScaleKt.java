/*
 * Computes dimensions that keep the aspect ratio while fitting a size inside bounds.
 */
package unnamed;

import kotlin.Pair;
import kotlin.TuplesKt;

public abstract class ScaleKt {

    // Scales the size down to fit within the bounds, never scaling it up.
    public static final Pair fitDimensions(int width, int height, int maxWidth, int maxHeight) {
        // Any non-positive input returns the size unchanged, which avoids dividing by zero.
        if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0) {
            return TuplesKt.to(width, height);
        } else {
            float maxW = (float) maxWidth;
            float w = (float) width;
            float maxH = (float) maxHeight;
            float h = (float) height;
            // Uses the tighter of the two ratios, capped at 1. For example, 1920x1080 into 960x960
            // gives a scale of 0.5 and a result of 960x540; results are truncated toward zero.
            float scale = Math.min(1.0F, Math.min(maxW / w, maxH / h));
            return TuplesKt.to((int) (w * scale),
                    (int) (h * scale));
        }
    }
}
