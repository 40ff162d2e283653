/*
 * Reports a click on element button of scene sceneIndex to the ad service. When there is no ad
 * service, it does nothing and returns Unit.
 */
package com.solrivia.mobile.bannerads

import kotlinx.coroutines.CoroutineScope

private class ClickSceneElement(
    private val bannerView: BannerView,
    private val sceneIndex: Int,
    private val button: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        bannerView.adService?.onSceneElementClick(sceneIndex, button) ?: Unit
}
