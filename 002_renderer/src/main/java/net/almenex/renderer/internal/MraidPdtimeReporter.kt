/*
 * Acts as a (Long) -> Unit callback; each invocation logs one event with the env's render context.
 */
package net.almenex.renderer.internal

/**
 * Reports pdtime as a RENDER_IMPRESSION event.
 */
internal class MraidPdtimeReporter(private val env: RenderEnv) : (Long) -> Unit {

    override fun invoke(pdtime: Long) {
        env.eventLogger.logAdEvent(RenderEvent.RENDER_IMPRESSION, env.renderContext, mapOf("pdtime" to pdtime))
    }
}
