package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ResponseData

/** Interstitial load result: success or failure. */
sealed class InterstitialLoadResult

/** [responseInfo] is the response data of this load. */
data class InterstitialLoadSuccess(val responseInfo: ResponseData) : InterstitialLoadResult()

/** [error] is the reason the load failed. */
data class InterstitialLoadFailure(val error: String) : InterstitialLoadResult()
