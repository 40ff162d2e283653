/*
 * Handles an ad click as a suspend action. It passes the URL and the scene's click browser to the
 * click manager, calls the publisher's onClicked callback, and then sends the scene and ad click
 * pings. If the callback throws, the error is logged and handed to rethrowToHost, and the pings
 * are skipped whenever that call throws.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.interstitialads.rethrowToHost
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

private class ClickAdAction(
    private val bannerView: BannerView,
    private val url: String,
    private val scene: WebViewScene,
    private val sceneIndex: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        bannerView.clickManager.processClick(url, scene.clickBrowser)
        try {
            bannerView.onClicked?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            bannerView.flowLog("publisher-callback-threw", "onClicked: ${t.message}")
            rethrowToHost(t)
        }
        // Scene click ping, then ad-level aggregate click ping.
        bannerView.adService?.onSceneClick(sceneIndex = sceneIndex, url = url)
        bannerView.adService?.onAdClick()
    }
}
