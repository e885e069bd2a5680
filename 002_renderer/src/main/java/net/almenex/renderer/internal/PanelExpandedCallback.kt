/*
 * Expansion happens only when canExpand returns true: expanded is set, then onExpandedChange(true)
 * and onExpand fire; the panel becomes COLLAPSED either way.
 */
package net.almenex.renderer.internal

/**
 * Handles the panel-expanded event of [HandoffController] and collapses the panel afterwards.
 */
internal class PanelExpandedCallback(private val panel: HandoffController) : Function0<Unit> {
    override operator fun invoke() {
        if (panel.canExpand.invoke() == true) {
            panel.expanded = true
            panel.onExpandedChange.invoke(true)
            panel.onExpand.invoke()
        }
        panel.setState(PanelState.COLLAPSED)
    }
}
