package com.solrivia.mobile

import com.solrivia.mobile.interstitialads.rethrowToHost
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** holds one request's stored value and its matched BidResult.Success keyed by request id,
 *  wiring the bid's notify-loss / notify-win actions and scheduling its expiry. */
internal class SplitBidRegistry<T>(
    private val scope: CoroutineScope,
    private val flowLog: (String, String?) -> Unit,
    private val notifyLoss: suspend (requestId: String, winnerNetwork: String, winnerPrice: Double) -> Unit,
    private val notifyWin: suspend (requestId: String) -> Unit,
    // called when a won bid's expiry fires so the caller can release its split session;
    // defaults to no-op.
    private val releaseSession: suspend (requestId: String) -> Unit = {},
) {
    private val lock = SyncLock()
    private var slot: Slot<T>? = null
    private var expiryJob: Job? = null

    /** true while a registered bid is marked won and not yet consumed/cleared/expired. */
    fun hasWonBidPending(): Boolean = lock.withLock { slot?.won == true }

    /** stores the value + its winning bid for [requestId] and wires the bid's notify actions +
     *  starts its expiry. a new request evicts any prior slot (its evicted-expiry
     *  callback fires). Returns false if a won bid is already pending (don't clobber it). */
    fun put(requestId: String, value: T, bidSuccess: BidResult.Success): Boolean {
        // The evicted bid is captured under the lock and fired only after the lock is released, so
        // notifyLoss and the host's onExpired never run while the lock is held, and the new slot
        // is already stored if onExpired throws.
        var evicted: Evicted? = null
        val accepted = lock.withLock {
            // A pending won bid rejects the new request without evicting anything.
            if (slot?.won == true) return@withLock false
            evicted = evictLocked()
            slot = Slot(requestId, value, bidSuccess)
            wireBidActionsLocked(requestId, bidSuccess)
            scheduleExpiryLocked(requestId, bidSuccess)
            true
        }
        fireEvicted(evicted)
        return accepted
    }

    /** returns + clears [requestId]'s stored value when it matches (split-start); null otherwise. */
    fun consume(requestId: String): T? = lock.withLock {
        // A non-matching id leaves the slot and its timer untouched.
        val current = slot?.takeIf { it.requestId == requestId } ?: return@withLock null
        clearSlotLocked()
        current.value
    }

    /** drops the current slot, firing its eviction-expiry when it wasn't won (host teardown). */
    fun clear() {
        val evicted = lock.withLock { evictLocked() }
        fireEvicted(evicted)
    }

    private fun evictLocked(): Evicted? {
        val current = slot
        // A won slot is dropped without a loss notice or onExpired call.
        val evicted = if (current != null && !current.won) {
            Evicted(current.requestId, current.bid.onExpired)
        } else {
            null
        }
        clearSlotLocked()
        return evicted
    }

    private fun fireEvicted(evicted: Evicted?) {
        if (evicted == null) return
        flowLog("bidding-bid-expired", "evicted")
        scope.launch {
            runCatching { notifyLoss(evicted.requestId, EXPIRED_WINNER_NETWORK, EXPIRED_WINNER_PRICE) }
                .onFailure { flowLog("bidding-bid-loss", "failed: ${it.message}") }
        }
        try {
            evicted.onExpired?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onExpired: ${e.message}")
            rethrowToHost(e)
        }
    }

    // Returns false when the slot belongs to another request, so late notices from an earlier bid
    // never clear a newer one.
    private fun invalidateLocked(requestId: String): Boolean {
        if (slot?.requestId != requestId) return false
        clearSlotLocked()
        return true
    }

    // A consumed or dropped bid's notifyWin and notifyLoss do nothing afterwards.
    private fun clearActions(bid: BidResult.Success) {
        bid.notifyLossAction = null
        bid.notifyWinAction = null
    }

    private fun clearSlotLocked() {
        cancelExpiryLocked()
        slot?.bid?.let(::clearActions)
        slot = null
    }

    /** wires the bid's notify-loss (invalidates the slot unless won, calls notifyLoss) and
     *  notify-win (marks won, calls notifyWin) actions; both act only on the matching request. */
    private fun wireBidActionsLocked(requestId: String, bidSuccess: BidResult.Success) {
        bidSuccess.notifyLossAction = { winnerNetwork, winnerPrice ->
            val invalidated = lock.withLock {
                // A loss notice arriving after the win is ignored.
                if (slot?.requestId == requestId && slot?.won == true) {
                    // a won bid is not torn down by a later loss notice.
                    false
                } else {
                    invalidateLocked(requestId)
                }
            }
            if (invalidated) {
                // Sent in its own coroutine outside the lock; a failure is only logged.
                scope.launch {
                    runCatching { notifyLoss(requestId, winnerNetwork, winnerPrice) }
                        .onSuccess { flowLog("bidding-bid-loss", "$winnerNetwork:$winnerPrice") }
                        .onFailure { flowLog("bidding-bid-loss", "failed: ${it.message}") }
                }
            }
            Unit
        }
        bidSuccess.notifyWinAction = {
            val invalidated = lock.withLock {
                // Only the first win notice for the current request counts; repeats and notices
                // for other requests do nothing.
                if (slot?.requestId != requestId || slot?.won == true) return@withLock false
                slot?.won = true
                // Restarts the TTL from the win, and this timer releases the session instead of
                // sending a loss.
                scheduleExpiryLocked(requestId, bidSuccess, fireLoss = false)
                true
            }
            if (invalidated) {
                scope.launch {
                    runCatching { notifyWin(requestId) }
                        .onSuccess { flowLog("bidding-bid-win", null) }
                        .onFailure { flowLog("bidding-bid-win", "failed: ${it.message}") }
                }
            }
            Unit
        }
    }

    /** starts the bid's expiry timer from the server's exp_sec; when it fires the slot is
     *  invalidated (kept if won and [fireLoss]), then a loss is sent or the session released. */
    private fun scheduleExpiryLocked(
        requestId: String,
        bidSuccess: BidResult.Success,
        fireLoss: Boolean = true,
    ) {
        // At most one expiry timer runs; a new schedule replaces the old one.
        cancelExpiryLocked()
        val ttlSec = BidTtl.resolveSec(bidSuccess.responseData.expSec)
        expiryJob = scope.launch {
            // Seconds to milliseconds, for example 30 becomes 30000.
            delay(ttlSec * 1000L)
            val callback = bidSuccess.onExpired
            val invalidated = lock.withLock {
                // If the first timer had already passed its delay when a win rescheduled it, it
                // can still reach this point; a won slot is kept so only the post-win timer
                // (fireLoss false) ends it.
                if (fireLoss && slot?.requestId == requestId && slot?.won == true) {
                    false
                } else {
                    invalidateLocked(requestId)
                }
            }
            if (invalidated) {
                flowLog("bidding-bid-expired", if (fireLoss) null else "after win")
                if (fireLoss) {
                    scope.launch {
                        runCatching { notifyLoss(requestId, EXPIRED_WINNER_NETWORK, EXPIRED_WINNER_PRICE) }
                            .onFailure { flowLog("bidding-bid-loss", "failed: ${it.message}") }
                    }
                } else {
                    // a won bid gets no loss notice; release its split session instead.
                    scope.launch { runCatching { releaseSession(requestId) }.onFailure { flowLog("bidding-bid-expired", "release failed: ${it.message}") } }
                }
                try {
                    callback?.invoke()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    flowLog("publisher-callback-threw", "onExpired: ${e.message}")
                    rethrowToHost(e)
                }
            }
        }
    }

    private fun cancelExpiryLocked() {
        expiryJob?.cancel()
        expiryJob = null
    }

    /** the eviction-expiry callback taken under the lock, fired outside it. */
    private class Evicted(val requestId: String, val onExpired: (() -> Unit)?)

    /** a stored bid slot: the value + its matched winning bid + a won flag set on the win notice. */
    private class Slot<T>(val requestId: String, val value: T, val bid: BidResult.Success, var won: Boolean = false)

    companion object {
        /**
         * Expiry and eviction send a loss notice with this network name and a zero price.
         */
        const val EXPIRED_WINNER_NETWORK = "expired"
        const val EXPIRED_WINNER_PRICE = 0.0
    }
}
