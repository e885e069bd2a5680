/*
 * Turns MRAID commands into view and state changes: open routes a link, close and unload hide the
 * ad, expand launches MraidLauncher from the hosting Activity, and orientation requests are pushed
 * into the collapser's state flow. The current state lives in the shared stateRef, which handle
 * both reads and writes. Every rejection is reported back through stateReporter, and any command
 * not matched is reported as unsupported.
 */
package net.almenex.renderer.internal

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.jvm.internal.Ref
import net.almenex.renderer.logging.MNetLogger

internal class MraidCommandHandler(
    private val viewModel: ViewVisibilityTracker,
    private val callbacks: CallbackForwarder,
    private val context: Context,
    private val linkHandler: BrowserConfig,
    private val stateReporter: MraidBridge,
    private val stateRef: Ref.ObjectRef<MraidState>,
    private val expandState: MraidCollapser,
    private val layout: FrameLayout,
    private val expandSettings: MraidAdRenderer,
    private val extras: Map<String, Any?>?,
) {
    fun handle(command: Event) {
        when (command) {
            is OpenCommand -> {
                // Open is honored only while the tracker reports the ad as shown, and the click is
                // counted before the link is routed.
                if (viewModel.shownFlow.value) {
                    MNetLogger.i(TAG, "mraid.open: ${command.uri}")
                    callbacks.onAdClicked()
                    BrowserRouter.route(linkHandler, context, command.uri.toString())
                } else {
                    stateReporter.reportError(command, "Cannot open when ad is not visible")
                }
            }

            is CloseAction -> {
                MNetLogger.i(TAG, "mraid.close (state=${stateRef.element})")
                // Branches on the enum position: ordinal 1 ignores the close, ordinal 3 collapses
                // through expandState, and every other ordinal hides the layout and reports
                // Hidden.
                when (stateRef.element.ordinal) {
                    1 -> {}

                    3 -> {
                        expandState.collapseToDefault()
                    }

                    else -> {
                        layout.visibility = View.GONE
                        stateRef.element = MraidState.Hidden
                        stateReporter.setState(MraidState.Hidden)
                    }
                }
            }

            is ExpandCommand -> {
                // Checks run in order: visibility is tested before state, and state before the
                // two-part form. Only a visible, default-state expand without a uri reaches the
                // launcher.
                when {
                    !viewModel.shownFlow.value -> {
                        stateReporter.reportError(command, "Cannot expand when ad is not visible")
                    }

                    stateRef.element != MraidState.Default -> {
                        stateReporter.reportError(command, "Can only expand from default state")
                    }

                    command.uri != null -> {
                        // expand(url) — two-part expand
                        stateReporter.reportError(command, "Two-part expand is not supported")
                    }

                    else -> {
                        var ctx = context
                        // Peels ContextWrapper layers until it reaches an Activity or a
                        // non-wrapper. For example, a themed wrapper around an Activity resolves
                        // to that Activity.
                        while (ctx is ContextWrapper && ctx !is Activity) ctx = ctx.baseContext
                        val activity = ctx as? Activity
                        if (activity == null) {
                            stateReporter.reportError(
                                command,
                                "Cannot expand: no Activity context"
                            )
                        } else {
                            MNetLogger.i(TAG, "mraid.expand")
                            MraidLauncher.show(
                                expandState,
                                activity,
                                extras.orEmpty()
                            ) { callbacks.onAdClicked() }
                            // The state becomes Expanded once show returns, with no updateState
                            // call here; the lambda given to show calls onAdClicked.
                            stateRef.element = MraidState.Expanded
                        }
                    }
                }
            }

            is SetOrientationCommand -> {
                (expandState.stateFlow as? MutableStateFlow)?.value = command
            }

            is UnloadEvent -> {
                MNetLogger.i(TAG, "mraid.unload")
                // Only when the state is Expanded is the launcher dismissed and the bridge view
                // detached from its parent. In every state the ad is then hidden, reported Hidden
                // and the delegate notified of the close.
                if (stateRef.element == MraidState.Expanded) {
                    MraidLauncher.dismiss(expandState)
                    (stateReporter.webView.parent as? ViewGroup)?.removeView(stateReporter.webView)
                }
                layout.visibility = View.GONE
                stateRef.element = MraidState.Hidden
                stateReporter.setState(MraidState.Hidden)
                callbacks.delegate.onAdClosed()
            }

            else -> {
                stateReporter.reportError(command, "Unsupported command: ${command.name}")
            }
        }
    }

    companion object {
        private const val TAG = "MraidAdRenderer"
    }
}
