/*
 * A function object that switches the banner view to the given scene index.
 */
package com.solrivia.mobile.bannerads

internal class SwitchSceneCallback(
    private val bannerView: BannerView,
) : (Int) -> Unit {
    override fun invoke(index: Int) = bannerView.switchScene(index)
}
