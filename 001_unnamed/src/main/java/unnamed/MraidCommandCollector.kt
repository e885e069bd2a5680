/*
 * Dispatches MRAID commands from the creative against state shared with the renderer. The current
 * MRAID state lives in a Ref that this class reads and updates in place, and state changes are
 * also pushed to the bridge so the creative sees them. Open and expand require the ad to be
 * visible, and expand also requires the default state and a hosting Activity. Failed preconditions
 * and unknown commands are answered with an error event to the creative rather than an exception.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref
import net.almenex.renderer.creative.mraid.MraidActivity
import net.almenex.renderer.logging.MNetLogger

/**
 * Handles MRAID commands coming from the ad creative.
 *
 *  - open    — reports a click and opens the URL (only while visible)
 *  - close   — collapses an expanded ad, otherwise hides it
 *  - expand  — opens the fullscreen MRAID activity from the default state
 *  - unload  — hides the ad and reports it closed
 *  - state updates are forwarded to the shared state flow
 */
internal class MraidCommandCollector(
    private val viewState: AdViewState,
    private val callbacks: AdCallbackHolder,
    private val context: Context,
    private val mraidProperties: BrowserConfig,
    private val stateController: MraidBridge,
    private val mraidState: Ref.ObjectRef<MraidState>,
    private val expandController: MraidCollapseHandler,
    private val container: FrameLayout,
    private val expandParams: MraidAdRenderer,
    private val properties: LinkedHashMap<String, Any>,
) {
    fun handle(command: MraidCommand) {
        when (command) {
            is MraidOpenCommand -> {
                if (viewState.visibility.value) {
                    MNetLogger.i(TAG, "mraid.open: ${command.uri}")
                    callbacks.onAdClicked()
                    ClickHandler.openUrl(mraidProperties, context, command.uri.toString())
                } else {
                    // A rejected open still reaches the creative as an error event, and no click
                    // is counted.
                    stateController.notifyErrorEvent(command, "Cannot open when ad is not visible")
                }
            }
            is MraidCloseCommand -> {
                MNetLogger.i(TAG, "mraid.close (state=${mraidState.element})")
                when (mraidState.element) {
                    MraidState.Expanded -> {
                        // Collapsing is left to the collapse handler; the state Ref is not changed
                        // here.
                        expandController.collapse()
                    }
                    MraidState.Resized,
                    MraidState.Default, -> {
                        container.visibility = View.GONE
                        mraidState.element = MraidState.Hidden
                        stateController.setState(MraidState.Hidden)
                    }
                    // Closing an already hidden ad does nothing, so repeated close commands change
                    // no state.
                    MraidState.Hidden, -> Unit
                }
            }
            is MraidExpandCommand -> {
                if (!viewState.visibility.value) {
                    stateController.notifyErrorEvent(command, "Cannot expand when ad is not visible")
                    return
                }
                // Checked after visibility, so an invisible ad in a resized state reports the
                // visibility error first.
                if (mraidState.element != MraidState.Default) {
                    stateController.notifyErrorEvent(command, "Can only expand from default state")
                    return
                }
                // Only an expand without a URI gets past this check.
                if (command.uri != null) {
                    stateController.notifyErrorEvent(command, "Two-part expand is not supported")
                    return
                }
                // Walk the ContextWrapper chain up to the hosting Activity.
                var current: Context = context
                var activity: Activity? = null
                // An Activity is itself a ContextWrapper, so a context that is already an Activity
                // is found on the first pass; reaching a base context that is not a wrapper ends
                // the loop with activity still null.
                while (current is ContextWrapper) {
                    if (current is Activity) {
                        activity = current
                        break
                    }
                    current = current.baseContext
                }
                if (activity == null) {
                    stateController.notifyErrorEvent(command, "Cannot expand: no Activity context")
                    return
                }
                MNetLogger.i(TAG, "mraid.expand")
                MraidActivity.launchMraid(
                    expandController,
                    activity = activity,
                    properties = properties,
                    notifyAdClicked = { callbacks.onAdClicked() },
                )
                // The state becomes Expanded only after the launch call returns, and the bridge
                // state is not set here.
                mraidState.element = MraidState.Expanded
            }
            is MraidStateUpdateCommand -> {
                // Replaces the flow's value, so collectors see only the latest update.
                expandController.stateFlow.value = command
            }
            is MraidUnloadCommand -> {
                MNetLogger.i(TAG, "mraid.unload")
                // When expanded, the fullscreen activity is closed first and the web view is
                // detached from its current parent.
                if (mraidState.element == MraidState.Expanded) {
                    MraidActivity.closeActiveController(expandController)
                    stateController.webViewRef.parent?.let {
                        (it as? ViewGroup)?.removeView(stateController.webViewRef)
                    }
                }
                container.visibility = View.GONE
                mraidState.element = MraidState.Hidden
                stateController.setState(MraidState.Hidden)
                // Unlike close, unload always ends in Hidden and reports the ad closed to the
                // delegate, even when the state was already Hidden.
                callbacks.delegate.onAdClosed()
            }
            else -> {
                stateController.notifyErrorEvent(command, "Unsupported command: ${command.name}")
            }
        }
    }

    companion object {
        private const val TAG = "MraidAdRenderer"
    }
}
