/*
 * Runs a banner load as a suspend action and hands the resulting BannerLoadResult to callback. A
 * null loadParams is replaced by a default LoadParams().
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.ads.AdSize
import kotlinx.coroutines.CoroutineScope

private class LoadBannerAction(
    private val callback: (BannerLoadResult) -> Unit,
    private val bannerView: BannerView,
    private val adSize: AdSize,
    private val loadParams: LoadParams?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        callback(bannerView.load(adSize, loadParams ?: LoadParams()))
}
