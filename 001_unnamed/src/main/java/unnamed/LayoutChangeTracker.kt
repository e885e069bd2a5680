/*
 * Watches a MraidWebView's layout changes and the app process lifecycle. It exposes a visibility
 * flag, which starts false, and the latest ViewabilityEvent as state flows. Both listeners are
 * registered on construction and must be removed with detach. Otherwise the process-wide lifecycle
 * keeps a reference to this tracker and its view.
 */
package unnamed

import android.content.Context
import android.view.View
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * Tracks layout changes of [view] and process lifecycle events, and exposes
 * visibility and layout state flows.
 */
class LayoutChangeTracker(
    private val view: MraidWebView,
    context: Context,
    parentScope: CoroutineScope
) {
    /**
     * Work runs on the main thread but keeps the parent scope's job, so cancelling the parent also
     * cancels it.
     */
    private val scope = parentScope + Dispatchers.Main
    private var layoutJob: Job? = null
    private var active = true
    private val visibilityState = MutableStateFlow(false)
    val visibility: StateFlow<Boolean> = visibilityState
    private val metrics = RectDpConverter(view.context)
    private val layoutState = MutableStateFlow(ViewabilityEvent(metrics))
    val layoutStateFlow: StateFlow<ViewabilityEvent> = layoutState

    private var layoutPending = false
    private val layoutChangeListener = View.OnLayoutChangeListener { v, l, t, r, b, ol, ot, or, ob ->
        onLayoutChanged(v, l, t, r, b, ol, ot, or, ob)
    }
    private val lifecycleObserver = TrackerLifecycleObserver(this)

    init {
        view.addOnLayoutChangeListener(layoutChangeListener)
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }

    private fun onLayoutChanged(
        v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int
    ) {
        // Each layout pass cancels the previous job first, so at most one layout job is alive at a
        // time.
        layoutJob?.cancel()
        layoutJob = scope.launch {
        }
    }


    /**
     * Cancels any pending layout job and unregisters both listeners added in init. Call it once
     * the view is discarded.
     */
    fun detach() {
        layoutJob?.cancel()
        view.removeOnLayoutChangeListener(layoutChangeListener)
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
    }
}
