/*
 * Computes uniform scale factors that fit content into a bounding area without changing its aspect
 * ratio. fitDimensions only ever shrinks a size, while bindScaleOnLayout makes every layout change
 * of a WebView rerun applyScaleToView, which sets the view's own scale against its container.
 */
package net.almenex.renderer.internal;

import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import kotlin.Pair;
import kotlin.TuplesKt;

public abstract class ScaleUtils {

    public static final Pair<Integer, Integer> fitDimensions(int videoWidth, int videoHeight, int viewWidth,
            int viewHeight) {
        // Any non-positive dimension returns the video size unchanged. Example: 1920x1080 into
        // 960x960 gives ratios 0.5 and about 0.89, so the scale is 0.5 and the result is 960x540;
        // a view larger than the video keeps scale 1.
        if (videoWidth > 0 && videoHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            float widthRatio = (float) viewWidth / videoWidth;
            float heightRatio = (float) viewHeight / videoHeight;
            float scale = Math.min(1.0F, Math.min(widthRatio, heightRatio));
            return TuplesKt.to((int) (videoWidth * scale), (int) (videoHeight * scale));
        }
        return TuplesKt.to(videoWidth, videoHeight);
    }

    public static final void bindScaleOnLayout(FrameLayout container, WebView target, float maxScaleFactor) {
        target.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                applyScaleToView(target, container, maxScaleFactor));
    }

    private static void applyScaleToView(View target, View container, float maxScaleFactor) {
        // If the target is not a direct child of the container, its scale is reset to 1 so it is
        // not left enlarged or shrunk.
        if (target.getParent() != container) {
            target.setScaleX(1.0F);
            target.setScaleY(1.0F);
            return;
        }

        int contentWidth = target.getWidth();
        int contentHeight = target.getHeight();
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();

        float scale;
        if (contentWidth > 0 && contentHeight > 0 && containerWidth > 0 && containerHeight > 0) {
            float widthRatio = (float) containerWidth / contentWidth;
            float heightRatio = (float) containerHeight / contentHeight;
            scale = Math.min(widthRatio, heightRatio);

            // Content smaller than the container, with a scale above 1, is enlarged by
            // maxScaleFactor but never below 1. Example: 300x250 in 600x600 gives scale 2; a
            // factor of 0.8 yields 1.6, a factor of 0.4 yields max(1, 0.8) = 1, and a non-positive
            // factor disables enlarging.
            if (!(scale <= 1.0F)) {
                if (!(maxScaleFactor <= 0.0F)) {
                    scale = Math.max(1.0F, scale * maxScaleFactor);
                } else {
                    scale = 1.0F;
                }
            }
        } else {
            scale = 1.0F;
        }

        // Only phones in portrait may scale up; everything else is capped at 1.
        Configuration config = container.getContext().getResources().getConfiguration();
        boolean isTablet = config.smallestScreenWidthDp >= 600;
        if (isTablet || config.orientation != Configuration.ORIENTATION_PORTRAIT) {
            scale = Math.min(1.0F, scale);
        }

        // Scaling around the centre keeps the content centred in its layout slot, and getWidth and
        // getHeight keep returning the unscaled layout size.
        target.setPivotX(target.getWidth() / 2.0F);
        target.setPivotY(target.getHeight() / 2.0F);
        target.setScaleX(scale);
        target.setScaleY(scale);
    }
}
