/*
 * Builds a circular close button for an overlay shown in a ComponentActivity and wires it to a
 * caller-supplied click action. The returned ImageView carries FrameLayout layout params, so it is
 * meant to be added to a FrameLayout, and the caller decides where it sits and when it is
 * attached.
 */
package unnamed

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.ComponentActivity
import net.almenex.renderer.R

internal object CloseButtonFactory {
    fun createCloseButton(
        activity: ComponentActivity,
        sizePx: Int,
        onClick: () -> Unit,
    ): ImageView {
        val closeButton =
            ImageView(activity).apply {
                setImageResource(R.drawable.mnet_ic_close)
                // CENTER_INSIDE only shrinks, so a large icon is scaled down to fit inside the
                // padded square but a small one is never enlarged.
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                layoutParams =
                    FrameLayout.LayoutParams(sizePx, sizePx)
                // With a null mask the ripple is masked by its content layer, so the press
                // highlight stays inside the grey oval instead of filling the square view.
                background =
                    RippleDrawable(
                        ColorStateList.valueOf(
                            Color.parseColor("#40FFFFFF"),
                        ),
                        GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(
                                Color.parseColor("#99666666"),
                            )
                        },
                        null,
                    )
                // The 4dp value is truncated to whole pixels before being turned back into a
                // float, e.g. 4dp at density 2.625 is 10.5px and becomes an elevation of 10.
                elevation =
                    TypedValue
                        .applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            4f,
                            activity.resources.displayMetrics,
                        ).toInt()
                        .toFloat()
                // The padding shrinks the area left for the icon, e.g. with sizePx 120 at density
                // 2.0 the pad is 12 and the icon fits in 96x96.
                val pad =
                    TypedValue
                        .applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            6f,
                            activity.resources.displayMetrics,
                        ).toInt()
                setPadding(pad, pad, pad, pad)
                setOnClickListener { onClick() }
                // Label read by screen readers, since the button has no text.
                contentDescription = "Close"
            }
        return closeButton
    }
}
