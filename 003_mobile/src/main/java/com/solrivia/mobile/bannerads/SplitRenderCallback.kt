/*
 * A function object that passes a request id and show descriptor on to the banner view, which
 * starts the split render.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.bannerads.BannerSplitBidController.ShowDescriptor

internal class SplitRenderCallback(
    private val owner: BannerView,
) : (String, ShowDescriptor) -> Unit {
    override fun invoke(requestId: String, descriptor: ShowDescriptor) =
        owner.startSplitRender(requestId, descriptor)
}
