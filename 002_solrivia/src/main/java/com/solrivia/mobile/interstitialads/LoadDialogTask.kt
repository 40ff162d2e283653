package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ads.AdService

/** Delegator — unwraps [AdService.Result] and forwards the inner
 *  [AdService.LoadResult] payload into [InterstitialAdBase.loadDialog]. */
internal class LoadDialogTask(
    private val base: InterstitialAdBase,
    private val result: AdService.Result,
) {
    suspend fun execute(): AdDialog.LoadResult {
        // Precondition: the result must be Success, or this cast throws ClassCastException before
        // loadDialog runs.
        val inner = (result as AdService.Result.Success).loadResult
        return base.loadDialog(inner)
    }
}
