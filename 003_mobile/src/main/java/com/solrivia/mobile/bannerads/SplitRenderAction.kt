/*
 * Renders a split-bid banner. Display tracking is routed for the request first, and then the
 * banner shows the descriptor's size and load result.
 */
package com.solrivia.mobile.bannerads

internal class SplitRenderAction(
    private val owner: BannerSplitBidController,
    private val requestId: String,
    private val bannerView: BannerView,
    private val descriptor: BannerSplitBidController.ShowDescriptor,
) {
    suspend fun run() {
        owner.routeDisplayTracking(requestId)
        bannerView.show(descriptor.adSize, descriptor.result.loadResult)
    }
}
