/*
 * Tracks whether an AdWebView is shown and exposes that as shownFlow, next to a RectHolder flow.
 * Each layout change restarts a job on the main dispatcher that passes the new bounds to
 * LayoutUpdater. A process lifecycle observer is attached at construction, so release must be
 * called to detach both it and the layout listener.
 */
package net.almenex.renderer.internal

import android.content.Context
import android.view.View
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class ViewVisibilityTracker(
    @JvmField val view: AdWebView,
    context: Context,
    parentScope: CoroutineScope
) {
    val scope = parentScope + Dispatchers.Main

    var pendingJob: Job? = null

    /**
     * active gates updateVisibility: while it is false, shownState stays false even when the view
     * is shown.
     */
    @JvmField var active = true
    val shownState = MutableStateFlow(false)
    val shownFlow: StateFlow<Boolean> = shownState
    val connectivityMonitor = DisplayRectScaler(view.context)
    val connectionState = MutableStateFlow(RectHolder(connectivityMonitor))
    val connectionFlow: StateFlow<RectHolder> = connectionState
    var observing = false

    val layoutListener = View.OnLayoutChangeListener { v, left, top, right, bottom,
        oldLeft, oldTop, oldRight, oldBottom ->
        pendingJob?.cancel()
        pendingJob = scope.launch {
            LayoutUpdater(this@ViewVisibilityTracker, left, top, right, bottom).update()
        }
    }

    val lifecycleObserver = ActivityLifecycleObserver(this)

    init {
        view.addOnLayoutChangeListener(layoutListener)
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }

    fun release() {
        pendingJob?.cancel()
        view.removeOnLayoutChangeListener(layoutListener)
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
    }

    fun updateVisibility() {
        shownState.value = view.isShown && active
    }

    /**
     * Sends the current shown state to the page as its viewability and the current rects, as
     * MraidReadyTask does, then each change of either (rects and exposure through ExposureUpdater).
     */
    fun checkViewability(bridge: MraidBridge, renderer: MraidAdRenderer) {
        bridge.evaluateJs("mraidbridge.setIsViewable(${shownFlow.value})")
        bridge.updateRects(connectionFlow.value.rects)
        shownFlow.onEach { handleViewableChange(bridge, it) }.launchIn(scope)
        connectionFlow.onEach(ExposureUpdater(bridge, renderer)::update).launchIn(scope)
    }
}
