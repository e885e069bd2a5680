/*
 * A function object that, when invoked, calls the controller's startCallback with true.
 */
package net.almenex.renderer.internal

private class HandoffStartCallback(private val controller: HandoffController) : () -> Unit {

  override fun invoke() {
    controller.startCallback(true)
  }
}
