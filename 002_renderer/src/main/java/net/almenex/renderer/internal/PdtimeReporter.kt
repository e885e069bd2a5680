/*
 * Function object that logs a RENDER_IMPRESSION event for the receiver's render context, carrying
 * the given value under "pdtime".
 */
package net.almenex.renderer.internal

internal class PdtimeReporter(private val receiver: RenderEnv) : (Long) -> Unit {
                override fun invoke(pdtime: Long) {
                    receiver.eventLogger.logAdEvent(
                        RenderEvent.RENDER_IMPRESSION, receiver.renderContext, mapOf("pdtime" to pdtime)
                    )
                }
            }
