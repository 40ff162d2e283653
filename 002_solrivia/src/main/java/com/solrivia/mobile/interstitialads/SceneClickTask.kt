/*
 * Runs the publisher click callback first, then reports the scene click and the general ad click
 * to the ad service, in that order.
 */
package com.solrivia.mobile.interstitialads

import java.util.concurrent.CancellationException

/**
 * Scene-click handler: publisher onClicked callback, scene report,
 * then ad-click report.
 */
internal class SceneClickTask(
    private val base: InterstitialAdBase,
    private val sceneIndex: Int,
    private val url: String,
) {
    suspend fun execute() {
        try {
            base.onClicked?.invoke()
        } catch (ce: CancellationException) {
            // Rethrown so coroutine cancellation is not logged as a publisher callback failure.
            throw ce
        } catch (t: Throwable) {
            base.flowLog("publisher-callback-threw", "onClicked: ${t.message}")
            rethrowToHost(t)
        }
        // A null onClicked skips the callback and goes straight to these reports.
        base.adService.onSceneClick(sceneIndex, url)
        base.adService.onAdClick()
    }
}
