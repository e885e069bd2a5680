/*
 * Runs a pending resume check once. Clearing the flag first makes repeat calls no-ops, and a host
 * that is not dismissed but is no longer visible is reported as hidden.
 */
package net.almenex.renderer.internal

internal class HostResumeReference(
    private val controller: PanelController,
) : () -> Unit {
    override fun invoke() {
        if (controller.resumePending) {
            controller.resumePending = false
            if (!controller.isDismissed) {
                val stillVisible = controller.isHostVisible()
                if (!stillVisible) controller.onHostHidden()
            }
        }
    }
}
