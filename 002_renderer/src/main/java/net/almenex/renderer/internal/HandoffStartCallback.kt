/*
 * A function object that, when invoked, calls the controller's callback with true.
 */
package net.almenex.renderer.internal

internal class HandoffStartCallback(private val controller: HandoffController) : () -> Unit {

  override fun invoke() {
    controller.callback(true)
  }
}
