/*
 * Adapts the controller's callback to a no-argument function that always reports false.
 */
package net.almenex.renderer.internal

/** Reference to the controller's `onHandoffEnd`, which reports `false` through its callback. */
internal class HandoffEndReference(private val controller: HandoffController) : () -> Unit {

  override fun invoke() {
    controller.callback(false)
  }
}
