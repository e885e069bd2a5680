/*
 * Emits the message's command on the bridge event flow, then evaluates a script that reports the
 * native call as finished, passing the command name as a quoted JSON string.
 */
package net.almenex.renderer.internal

import org.json.JSONObject

internal class NativeCallCompleter(
  private val source: CommandMessage,
  private val bridge: MraidBridge
) {
  suspend fun complete() {
    val event = source.command
    bridge.eventFlow.emit(event)
    bridge.evaluateJs("""mraidbridge.nativeCallComplete(${JSONObject.quote(event.name)})""")
  }
}
