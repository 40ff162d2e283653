/*
 * Adapts BannerView.dismiss into a no-argument function value for its callers.
 */
package com.solrivia.mobile.bannerads

private class CreateAdViewDismiss(private val bannerView: BannerView) : () -> Unit {
    override fun invoke() = bannerView.dismiss()
}
