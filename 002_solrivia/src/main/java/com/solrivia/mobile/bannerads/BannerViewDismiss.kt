/*
 * Adapts BannerView.dismiss into a no-argument function value that forwards each call.
 */
package com.solrivia.mobile.bannerads

private class BannerViewDismiss(private val bannerView: BannerView) : () -> Unit {
    override fun invoke() = bannerView.dismiss()
}
