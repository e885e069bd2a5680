package unnamed

import android.graphics.Rect
import android.view.View
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Emits every 500 ms whether this view is shown and at least half of its
 * height is visible on screen.
 */
internal fun View.visibilityStateFlow(): Flow<Boolean> = flow {
    val rect = Rect()
    while (true) {
        val globalVisibleRect = getGlobalVisibleRect(rect)
        // Integer percent of the height on screen: 120 of 200 px gives 60. A zero height yields 0,
        // so nothing is divided by zero.
        val visiblePercent = if (globalVisibleRect && height > 0) rect.height() * 100 / height else 0
        emit(isShown && globalVisibleRect && visiblePercent >= 50)
        delay(500L)
    }
}
