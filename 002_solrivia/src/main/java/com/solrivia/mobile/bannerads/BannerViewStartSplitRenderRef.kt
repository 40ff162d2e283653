/*
 * Wraps BannerView.startSplitRender as a two-argument function, passing the request id and show
 * descriptor through unchanged, by name.
 */
package com.solrivia.mobile.bannerads

private class BannerViewStartSplitRenderRef(
    private val bannerView: BannerView,
) : (String, BannerSplitBidController.ShowDescriptor) -> Unit {
    override fun invoke(
        requestId: String,
        descriptor: BannerSplitBidController.ShowDescriptor,
    ) = bannerView.startSplitRender(requestId = requestId, descriptor = descriptor)
}
