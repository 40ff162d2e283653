/*
 * Handles a click on one scene of a banner. The click manager first processes the raw URL with the
 * scene's click browser. Then the publisher's click callback runs. Last, the ad service is told of
 * the scene click and then of the ad click.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.interstitialads.rethrowToHost

import java.util.concurrent.CancellationException

internal class SceneClickAction(
    private val owner: BannerView,
    private val rawUrl: String,
    private val scene: WebViewScene,
    private val sceneIndex: Int,
) {
    suspend fun run() {
        owner.clickManager.processClick(rawUrl, scene.clickBrowser)
        try {
            owner.onClicked?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Log the publisher's failure, then hand it back to the host app
            owner.flowLog("publisher-callback-threw", "onClicked: ${e.message}")
            rethrowToHost(e)
        }
        owner.adService?.onSceneClick(sceneIndex, rawUrl)
        owner.adService?.onAdClick()
    }
}
