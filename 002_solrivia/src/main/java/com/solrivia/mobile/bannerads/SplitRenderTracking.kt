/*
 * Finishes a split render by routing display tracking for requestId through any split-bid
 * controller, then showing the descriptor's result at its size.
 */
package com.solrivia.mobile.bannerads

private class SplitRenderTracking(
    private val bannerView: BannerView,
    private val requestId: String,
    private val descriptor: BannerSplitBidController.ShowDescriptor,
) : suspend () -> Unit {
    override suspend fun invoke() {
        bannerView.splitBid?.routeDisplayTracking(requestId)
        bannerView.show(descriptor.adSize, descriptor.result.loadResult)
    }
}
