package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.LoadParams

/** Dispatches the typed load result through the caller-supplied callback. */
internal class LoadTask(
    private val callback: (InterstitialLoadResult) -> Unit,
    private val base: InterstitialAdBase,
    private val loadParams: LoadParams,
) {
    suspend fun execute() {
        // If load throws, the callback never runs; otherwise it runs once, in this coroutine.
        callback(base.load(loadParams))
    }
}
