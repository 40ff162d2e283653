package com.solrivia.mobile

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.interstitialads.rethrowToHost
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

// Shared body of the split-method bid flow: bid() loads an ad and stores the result under the
// backend-issued requestId in a registry, load() consumes it by that requestId and renders it.
// Failures reach the publisher through onFailed, and each bid callback is answered exactly once.
// The format-specific parts enter through hooks: `descriptorOf` (the stored object built from a
// successful load), `loadBlocked` (an extra load precondition) and `startRender`.
internal class SplitBidFlow<T>(
    private val scope: CoroutineScope,
    private val adService: AdService,
    private val flowLog: (step: String, detail: String?) -> Unit,
    private val isDestroyed: () -> Boolean,
    private val onFailed: (String) -> Unit,
    // Renders the stored ad for the consumed requestId.
    private val startRender: (requestId: String, stored: T) -> Unit,
    // Extra precondition for load(): a non-null return is the error message the publisher gets,
    // and nothing proceeds.
    private val loadBlocked: () -> String? = { null },
) {
    companion object {
        const val DESTROYED_ERROR = "Instance is destroyed"
        const val WON_BID_PENDING_ERROR = "previous won bid is pending load"
    }

    // The bid()/load() meeting point. It reports bid losses, bid wins and released bids to the
    // ad service; a false answer from the service is treated as a failure.
    private val registry = SplitBidRegistry<T>(
        scope,
        flowLog,
        { requestId, network, price ->
            if (!adService.notifyBidLoss(requestId, network, price)) {
                // A false answer becomes an exception, so the registry sees the service's refusal
                // as a failure.
                throw IllegalStateException("evaluate failed")
            }
        },
        { requestId ->
            if (!adService.notifyBidWin(requestId)) {
                throw IllegalStateException("evaluate failed")
            }
        },
        { requestId ->
            if (!adService.releaseBid(requestId)) {
                throw IllegalStateException("evaluate failed")
            }
        },
    )

    // Drop everything the registry holds.
    fun clear() = registry.clear()

    // Runs doBid on the scope and answers the callback once. A cancelled job answers with
    // DESTROYED_ERROR, any other failure with its message.
    fun bid(callback: (BidResult) -> Unit, doBid: suspend () -> BidResult) {
        // Both the launched body and the completion handler may deliver, so the callback is
        // wrapped to take only the first answer.
        val deliver = OneShotAnswer(callback)
        if (isDestroyed()) {
            deliver(BidResult.Failure(DESTROYED_ERROR))
            return
        }
        val job = scope.launch {
            deliver(doBid())
        }
        // This handler also runs when the job is cancelled before its body starts, so the callback
        // is still answered. After a normal finish the cause is null and nothing more is sent.
        job.invokeOnCompletion { cause ->
            if (cause is CancellationException) {
                deliver(BidResult.Failure(DESTROYED_ERROR))
            } else if (cause != null) {
                deliver(BidResult.Failure(cause.message ?: "bid failed"))
            }
        }
    }

    // Loads an ad with loadParams and stores descriptorOf(result) under the response's requestId.
    // Fails while a previously won bid is still pending load.
    suspend fun bid(
        loadParams: AdService.LoadParams,
        descriptorOf: (AdService.Result.Success) -> T,
    ): BidResult =
        if (isDestroyed()) {
            BidResult.Failure(DESTROYED_ERROR)
        } else {
            // The work runs in the flow's own scope, so cancelling that scope also cancels a load
            // in progress. await then rethrows the cancellation to the caller.
            scope.async {
                flowLog("bidding-bid-start", null)
                // This early check skips the load, but put below can still refuse if another bid
                // wins in the meantime.
                if (registry.hasWonBidPending()) {
                    bidFailure(WON_BID_PENDING_ERROR)
                } else {
                    when (val result = adService.load(loadParams)) {
                        is AdService.Result.Success -> {
                            val resp = result.loadResult.responseInfo ?: ResponseData()
                            val requestId = resp.requestId
                            if (requestId == null) {
                                bidFailure("requestId is null")
                            } else {
                                val normalized =
                                    resp.copy(expSec = BidTtl.resolveSec(resp.expSec))
                                val winner = BidResult.Success(normalized)
                                if (registry.put(requestId, descriptorOf(result), winner)) {
                                    flowLog("bidding-bid-success", null)
                                    winner
                                } else {
                                    // The registry refused the entry: release the ad this bid
                                    // produced and fail the bid.
                                    releaseRejectedBid(requestId)
                                    bidFailure(WON_BID_PENDING_ERROR)
                                }
                            }
                        }

                        is AdService.Result.Failure -> {
                            flowLog("bidding-bid-failure", result.error)
                            BidResult.Failure(result.error ?: "unknown error")
                        }
                    }
                }
            }.await()
        }

    // Checks the preconditions, consumes the stored result by the bid's requestId and starts
    // rendering it. Errors go through reportLoadError.
    fun load(bidResult: BidResult.Success) {
        if (isDestroyed()) {
            // onFailed is called directly here rather than through reportLoadError, so no ad error
            // goes to the ad service for a destroyed instance.
            try {
                onFailed(DESTROYED_ERROR)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                flowLog("publisher-callback-threw", "onFailed: ${e.message}")
                rethrowToHost(e)
            }
            return
        }
        loadBlocked()?.let { error ->
            scope.launch { reportLoadError(error) }
            return
        }
        val requestId = bidResult.responseData.requestId
        if (requestId == null) {
            scope.launch { reportLoadError("Load failure: invalid bidResult, requestId is null") }
            return
        }
        // consume removes the entry, so a second load with the same requestId ends in the
        // not-found error.
        val stored = registry.consume(requestId)
        if (stored == null) {
            scope.launch {
                reportLoadError("Load failure: loaded result not found for request $requestId")
            }
            return
        }
        flowLog("bidding-load-start", null)
        startRender(requestId, stored)
    }

    // Logs the error, tells the publisher through onFailed (a throwing callback is logged and
    // handed to the host) and reports the ad error to the ad service.
    suspend fun reportLoadError(error: String) {
        flowLog("bidding-load", error)
        try {
            onFailed(error)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not logged as a publisher callback failure.
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onFailed: ${e.message}")
            rethrowToHost(e)
        }
        adService.onAdError(error)
    }

    // Runs render; a failure other than cancellation is reported as a load error and then
    // handed to onError, whose result is returned.
    suspend fun <R> renderGuard(onError: suspend (Throwable) -> R, render: suspend () -> R): R =
        try {
            render()
        } catch (ce: CancellationException) {
            throw ce
        } catch (throwable: Throwable) {
            reportLoadError("Load failure: render failed: ${throwable.message}")
            // The load error is reported before onError runs, so the publisher hears of it even if
            // onError throws.
            onError(throwable)
        }

    // Logs a bid failure and builds its result.
    private fun bidFailure(error: String): BidResult.Failure {
        flowLog("bidding-bid-failure", error)
        return BidResult.Failure(error)
    }

    // Reports a bid the registry turned away as lost, in its own coroutine so bid()'s answer
    // doesn't wait on it.
    private fun releaseRejectedBid(requestId: String) {
        scope.launch {
            runCatching {
                // A rejected bid is reported as a loss with network "expired" and price 0.0.
                if (!adService.notifyBidLoss(requestId, "expired", 0.0)) {
                    throw IllegalStateException("evaluate failed")
                }
            }.onSuccess {
                flowLog("bidding-bid-loss", "rejected")
            }.onFailure {
                flowLog("bidding-bid-loss", "failed: ${it.message}")
            }
        }
    }

    // Delivers to the callback only the first time; later calls do nothing. Exceptions thrown by
    // the callback are swallowed.
    private class OneShotAnswer(private val callback: (BidResult) -> Unit) {
        private val lock = SyncLock()
        private var answered = false

        operator fun invoke(result: BidResult) {
            // The flag is checked and set under the lock, so of two racing deliveries only one
            // gets through.
            if (lock.withLock {
                    if (answered) false else {
                        answered = true; true
                    }
                }
            ) {
                // The callback runs outside the lock. Its exceptions are caught here, so they
                // never reach the job or its completion handler.
                runCatching { callback(result) }
            }
        }
    }
}
