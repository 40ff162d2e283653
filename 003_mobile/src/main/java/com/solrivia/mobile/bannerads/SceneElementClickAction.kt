/*
 * Reports a click on one element of one scene to the ad service, when a service is set.
 */
package com.solrivia.mobile.bannerads

internal class SceneElementClickAction(
    private val owner: BannerView,
    private val sceneIndex: Int,
    private val elementIndex: Int,
) {
    suspend fun run() { owner.adService?.onSceneElementClick(sceneIndex, elementIndex) }
}
