/*
 * Shows a previously fetched ad result in the banner at adSize. The result must be
 * AdService.Result.Success, because the cast throws ClassCastException for any other variant.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import kotlinx.coroutines.CoroutineScope

private class ShowDeferredResult(
    private val bannerView: BannerView,
    private val adSize: AdSize,
    private val result: AdService.Result,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        bannerView.show(adSize, (result as AdService.Result.Success).loadResult)
}
