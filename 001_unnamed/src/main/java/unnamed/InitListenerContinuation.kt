/*
 * Bridges the callback-style init listener to a suspending call by resuming a cancellable
 * continuation with Success or Failure(error).
 */
package unnamed

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import net.almenex.renderer.MNetInitListener
import net.almenex.renderer.MNetInitializationResult

internal class InitListenerContinuation(
    private val continuation: CancellableContinuation<MNetInitializationResult>
) : MNetInitListener {
    override fun onReady() {
        // The isActive check ignores callbacks after cancellation or after a first resume, because
        // resuming twice would throw.
        if (continuation.isActive) {
            continuation.resume(MNetInitializationResult.Success)
        }
    }
    override fun onSetupFailed(error: String) {
        if (continuation.isActive) {
            continuation.resume(MNetInitializationResult.Failure(error))
        }
    }
}
