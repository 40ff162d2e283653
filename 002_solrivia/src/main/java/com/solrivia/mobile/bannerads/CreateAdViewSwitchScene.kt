/*
 * Exposes BannerView.switchScene as a function taking an Int, forwarding the sequence number.
 */
package com.solrivia.mobile.bannerads

private class CreateAdViewSwitchScene(private val bannerView: BannerView) : (Int) -> Unit {
    override fun invoke(seq: Int) = bannerView.switchScene(seq)
}
