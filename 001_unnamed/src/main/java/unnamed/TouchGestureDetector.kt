package unnamed

import android.content.Context
import android.view.GestureDetector

/**
 * Holds a [GestureDetector] driven by a [TapTracker] listener, with long press detection disabled.
 */
class TouchGestureDetector(context: Context) {

    val gestureListener: TapTracker = TapTracker()

    /**
     * Long press is disabled, so holding a finger down does not fire onLongPress on the listener.
     */
    val gestureDetector: GestureDetector =
        GestureDetector(context, gestureListener).apply { setIsLongpressEnabled(false) }
}
