/*
 * Renders the held list through the renderer with a timeout of 10.0 when the network is available,
 * and 2.0 when it is not or there is no context.
 */
package net.almenex.renderer.internal

internal class FetchAdLambda(
    private val renderer: AdRenderer,
    private val list: LabeledList,
) {
    suspend operator fun invoke(): Any? {
        val ctx = renderer.context
        val isOnline = ctx != null && VastSessionFactory.isNetworkAvailable(ctx)
        val timeout = if (isOnline) 10.0 else 2.0
        val payload =
            renderer.render(
                request = list,
                contentUrl = null,
                timeout = timeout,
                appScreenData = renderer.screenData,
            )
        return payload
    }
}
