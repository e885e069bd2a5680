/*
 * Sends one visibility value into the producer's channel, suspending while it cannot accept it.
 */
package unnamed

import kotlinx.coroutines.channels.ProducerScope

suspend fun ProducerScope<Boolean>.emitVisibility(visible: Boolean) {
  send(visible)
}
