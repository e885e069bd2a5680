package unnamed

import org.json.JSONObject

/**
 * Emits the pending command on [MraidBridge.eventFlow], then resolves it on the JavaScript side
 * through `mraidbridge.nativeCallComplete(name)`.
 */
internal suspend fun MraidBridge.nativeCallComplete(call: NativeCommand) {
    val event = call.event
    eventFlow.emit(event)
    // quote turns the command into a JS string literal. This runs only after emit returns.
    evaluateScript("mraidbridge.nativeCallComplete(${JSONObject.quote(event.command)})")
}
