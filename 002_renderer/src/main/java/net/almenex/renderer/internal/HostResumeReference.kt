/*
 * Resumes a video that the landing paused, once. Clearing the flag first makes repeat calls no-ops,
 * and a finished video or one that already plays is not resumed.
 */
package net.almenex.renderer.internal

internal class HostResumeReference(
    private val controller: HandoffController,
) : () -> Unit {
    override fun invoke() {
        if (controller.pausedByLanding) {
            controller.pausedByLanding = false
            if (!controller.isFinished()) {
                val stillVisible = controller.isPlaying()
                if (!stillVisible) controller.resumePlayback()
            }
        }
    }
}
