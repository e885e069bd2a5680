/*
 * Preloads every interstitial slot of a pod up front and reports the whole pod as ready or failed
 * based on the first slot alone. preload gives each slot a PodSlotChannel, starts a main-looper
 * timeout, then renders each slot in turn. Each channel's load outcome flows into settle, which
 * records that slot's terminal state once and, outside the render loop, calls evaluate to fire
 * onReady or onFailed at most once. The states, rendered and prepared lists run in parallel by
 * slot index and share the instance monitor, and destroy tears everything down and silences late
 * completions.
 */
package net.almenex.renderer.standalone

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.annotation.RestrictTo
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.adapter.MNetRenderer
import net.almenex.renderer.adapter.PodResponseParser
import net.almenex.renderer.adapter.RenderRequest
import net.almenex.renderer.internal.InterstitialRenderHandle
import net.almenex.renderer.internal.LoadState
import net.almenex.renderer.logging.MNetLogger

/**
 * Preloads every slot of a pod. Each slot reaches its own LOADED/FAILED state through its
 * [PodSlotChannel]; the pod is ready as soon as the FIRST slot is LOADED and fails when the
 * first slot fails, does not answer within [LOAD_TIMEOUT_MS], or the pod is empty.
 *
 * All mutable slot state is guarded by the instance monitor.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class PodPreloader(
    private val slots: List<PodResponseParser.PodSlot>,
    private val isRewarded: Boolean,
    private val configId: String?,
    private val reqTid: String? = null,
) {
    private companion object {
        const val TAG = "PodPreloader"
        /** How long the FIRST slot may stay PENDING after [preload] before it is failed. */
        const val LOAD_TIMEOUT_MS = 8_000L
    }

    // per-slot lifecycle — all reads/writes under the monitor
    private val states = MutableList(slots.size) { LoadState.PENDING }
    /**
     * One channel per slot; the same instance serves as that slot's render callbacks and as
     * prepared[i].channel, so a delegate attached later sees that slot's events.
     */
    private val channels = List(slots.size) { PodSlotChannel() }
    /**
     * Holds the handles returned by renderInterstitial, filled in only after each render call
     * returns, so a slot that settles synchronously during its own call still finds its entry
     * null.
     */
    private val rendered = arrayOfNulls<InterstitialRenderHandle>(slots.size)
    /**
     * Latches once the pod outcome has been reported or the preloader destroyed; evaluate then
     * returns at once, so onReady and onFailed together fire at most once.
     */
    private var settled = false
    /**
     * True only while preload's render loop runs; settle checks it to hold back evaluation until
     * every slot has been rendered.
     */
    @Volatile private var rendering = false

    /** Prepared steps — entry i wraps slot i; its handle is set once slot i is LOADED. */
    val prepared: List<PreloadedSlot> = List(slots.size) { PreloadedSlot(null, channels[it]) }

    /**
     * Mirror the per-slot states onto [prepared]: a LOADED slot exposes its handle, a FAILED
     * slot's handle is cleaned up and dropped.
     */
    @Synchronized
    private fun reconcile() {
        // Runs after the render loop to redo what settle did for slots that settled mid-render,
        // when their rendered entry was still null: a LOADED slot now exposes its real handle, and
        // a FAILED slot's handle, which arrived after it failed, is cleaned up and dropped.
        states.forEachIndexed { i, state ->
            when (state) {
                // still resolving → nothing to mirror yet.
                LoadState.PENDING -> Unit
                LoadState.LOADED -> prepared[i].handle = rendered[i]
                LoadState.FAILED -> {
                    rendered[i]?.cleanup?.invoke()
                    rendered[i] = null
                    prepared[i].handle = null
                }
            }
        }
    }

    /**
     * A slot reached its terminal state. Recorded only once per slot; a failed slot's handle is
     * cleaned up and dropped. Outside the render loop the pod state is re-evaluated right away.
     */
    @Synchronized
    private fun settle(
        index: Int,
        state: LoadState,
        error: MNetAdError?,
        onReady: (List<PreloadedSlot>) -> Unit,
        onFailed: () -> Unit,
    ) {
        // Only the first outcome per slot counts; a repeated callback, or the timeout firing for
        // slot 0 after it already loaded, returns here.
        if (states[index] != LoadState.PENDING) return
        states[index] = state
        when (state) {
            LoadState.PENDING -> Unit
            LoadState.LOADED -> prepared[index].handle = rendered[index]
            LoadState.FAILED -> {
                MNetLogger.e(TAG, "pod slot $index failed to preload (${error?.message}) — continuing without it")
                rendered[index]?.cleanup?.invoke()
                rendered[index] = null
                prepared[index].handle = null
            }
        }
        // While rendering, this step is skipped; preload calls reconcile and evaluate once the
        // loop ends.
        if (!rendering) evaluate(onReady, onFailed)
    }

    /**
     * Decide the pod state once, from the first slot: READY when it is LOADED, FAILED when it
     * failed or the pod is empty, nothing while it is still PENDING.
     */
    @Synchronized
    private fun evaluate(
        onReady: (List<PreloadedSlot>) -> Unit,
        onFailed: () -> Unit,
    ) {
        if (settled) return
        // Only slot 0 decides. With three slots, slot 0 LOADED fires onReady and logs 2 still
        // preloading, and a later failure of slot 1 just drops that slot. Slot 0 FAILED fires
        // onFailed even if slots 1 and 2 loaded.
        when (states.firstOrNull()) {
            LoadState.LOADED -> {
                settled = true
                cancelTimeout()
                MNetLogger.i(TAG, "pod ready — first slot loaded, ${slots.size - 1} still preloading")
                onReady(prepared)
            }
            LoadState.PENDING -> Unit // first slot still resolving
            // A null here means the states list is empty.
            null, LoadState.FAILED -> {
                settled = true
                cancelTimeout()
                MNetLogger.e(TAG, "pod failed — the first slot could not be preloaded")
                onFailed()
            }
        }
    }

    /**
     * Called only from the synchronized evaluate and destroy.
     */
    private fun cancelTimeout() {
        timeout?.let { timeoutHandler.removeCallbacks(it) }
        timeout = null
    }

    private val timeoutHandler = Handler(Looper.getMainLooper())
    private var timeout: Runnable? = null

    /**
     * Preload the pod: every slot is rendered with its own [PodSlotChannel], whose load outcome
     * settles that slot. [onReady] fires with [prepared] once the first slot is LOADED; [onFailed]
     * fires when the pod is empty, the first slot fails, or it stays PENDING for
     * [LOAD_TIMEOUT_MS].
     */
    fun preload(
        activity: Activity,
        onReady: (List<PreloadedSlot>) -> Unit,
        onFailed: () -> Unit,
    ) {
        // An empty pod fails immediately, with no timeout posted and no slot rendered.
        if (slots.isEmpty()) { onFailed(); return }
        // The timeout fails slot 0 through settle, so it is ignored if slot 0 already settled;
        // otherwise it leads to onFailed through evaluate.
        val loadTimeout = Runnable {
            MNetLogger.e(TAG, "pod failed — the first slot did not answer within ${LOAD_TIMEOUT_MS}ms")
            settle(0, LoadState.FAILED, null, onReady, onFailed)
        }
        timeoutHandler.postDelayed(loadTimeout, LOAD_TIMEOUT_MS)
        timeout = loadTimeout
        // Every channel gets onLoad before any render call, so a completion reported inside
        // renderInterstitial still reaches settle.
        for (i in slots.indices) {
            channels[i].onLoad = { ok, error ->
                settle(i, if (ok) LoadState.LOADED else LoadState.FAILED, error, onReady, onFailed)
            }
        }
        rendering = true
        for (i in slots.indices) {
            val slot = slots[i]
            // Every request is built with podSlot set; each slot's outcome comes back through
            // channels[i].
            rendered[i] = MNetRenderer.renderInterstitial(
                context = activity,
                renderRequest = RenderRequest(
                    adm = slot.adm,
                    size = slot.width to slot.height,
                    crid = slot.crid,
                    bdp = slot.bdp,
                    bidderId = slot.bidderId,
                    configId = configId,
                    reqTid = reqTid,
                    burl = slot.burl,
                    viewLoggingUrls = slot.viewLoggingUrls,
                    clickLoggingUrls = slot.clickLoggingUrls,
                    impPixelUrl = slot.impPixelUrl,
                    isRewarded = isRewarded,
                    podSlot = true,
                ),
                // callbacks scoped to this slot
                callbacks = channels[i],
            )
        }
        rendering = false
        reconcile() // slots that settled while rendering
        evaluate(onReady, onFailed) // deferred until every slot was rendered
    }

    /** Stops the timeout, detaches the channels and cleans up every rendered handle. Runs under
     *  the monitor so it cannot race an in-flight slot completion. */
    @Synchronized
    fun destroy() {
        // Because settled blocks evaluate, completions still arriving cannot fire onReady or
        // onFailed after teardown.
        settled = true // make any outstanding completion a no-op
        cancelTimeout()
        // Clearing onLoad and delegate turns later renderer callbacks on these channels into
        // no-ops.
        channels.forEach {
            it.onLoad = null
            it.delegate = null
        }
        rendered.forEachIndexed { i, h ->
            h?.cleanup?.invoke()
            rendered[i] = null
            prepared[i].handle = null
        }
    }
}
