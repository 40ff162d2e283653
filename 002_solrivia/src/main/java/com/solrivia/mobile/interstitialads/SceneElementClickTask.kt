/*
 * Passes one scene index and element index pair to the ad service's element-click report.
 */
package com.solrivia.mobile.interstitialads

/**
 * Forwards element-click reports to the service.
 */
internal class SceneElementClickTask(
    private val base: InterstitialAdBase,
    private val sceneIndex: Int,
    private val elementIndex: Int,
) {
    suspend fun execute() {
        base.adService.onSceneElementClick(sceneIndex, elementIndex)
    }
}
