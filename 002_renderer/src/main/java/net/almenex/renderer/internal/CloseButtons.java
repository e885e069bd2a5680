/*
 * Builds a circular close button for activity overlays: a centred close icon on a semi-transparent
 * grey oval with a light ripple, raised by elevation and wired to run the given callback on click.
 */
package net.almenex.renderer.internal;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;

import kotlin.jvm.functions.Function0;

import net.almenex.renderer.R;

public abstract class CloseButtons {

    public static final ImageView createCloseButton(ComponentActivity context, int size, Function0 onClick) {
        ImageView button = new ImageView(context);
        button.setImageResource(R.drawable.mnet_ic_close);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // size is in pixels for both width and height, and no gravity is set, so where the button
        // sits inside its FrameLayout parent is left to the caller.
        button.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        ColorStateList rippleColor = ColorStateList.valueOf(Color.parseColor("#40FFFFFF"));
        int fillColor = Color.parseColor("#99666666");
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(fillColor);
        // With no mask layer, the ripple is clipped to the oval shape.
        button.setBackground(new RippleDrawable(rippleColor, shape, null));
        // Elevation is 4dp and padding is 6dp, each converted to pixels and truncated to whole
        // pixels.
        button.setElevation((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4.0F, context.getResources().getDisplayMetrics()));
        int pad = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6.0F, context.getResources().getDisplayMetrics());
        button.setPadding(pad, pad, pad, pad);
        button.setOnClickListener(v -> onClick.invoke());
        button.setContentDescription("Close");
        return button;
    }
}
