/*
 * Runs a background loop that asks the ping service for an IP every twenty minutes and passes it
 * to the caller's callback. It tries IPv6 first and IPv4 only when that gives no IP. The start
 * method launches the one loop job. The stop method cancels that job so start can launch again,
 * and clear also cancels the scope for good.
 */
package com.solrivia.mobile.pingScheduler

import com.solrivia.mobile.lastRefreshIpTimestampHolder.LastRefreshIpTimestampHolder
import com.solrivia.mobile.legacy.LogUtil
import com.solrivia.mobile.pingWebService.pingService.PingService
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PingSchedulerImpl @Inject constructor(
    private val pingService: PingService,
    private val lastRefreshIpTimestampHolder: LastRefreshIpTimestampHolder,
) : PingScheduler {
    /**
     * SupervisorJob keeps a failed child from cancelling the scope; Dispatchers.IO means
     * onIpUpdated runs on an IO thread, not the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null

    override fun start(onIpUpdated: (String) -> Unit) {
        // A second start while running is ignored, and its callback is dropped.
        if (job != null) return
        job = scope.launch {
            while (isActive) {
                try {
                    // Prefer IPv6 first
                    val ipv6 = pingService.pingEvent(false).ip
                    val ip = if (!ipv6.isNullOrEmpty()) {
                        ipv6
                    } else {
                        // Fallback to IPv4
                        pingService.pingEvent(true).ip.orEmpty()
                    }
                    // mark last refresh time
                    lastRefreshIpTimestampHolder.update()
                    // If both requests give no IP, the callback still receives an empty string
                    // after the timestamp is updated.
                    onIpUpdated(ip)
                } catch (e: CancellationException) {
                    // The loop then reaches delay, which throws again on a cancelled job, so the
                    // loop ends there.
                    LogUtil.error("PingScheduler", "Ping scheduler cancelled: ${e.message.orEmpty()}")
                } catch (e: Exception) {
                    LogUtil.error("PingScheduler", "Ping failed: ${e.message.orEmpty()}")
                }
                delay(PERIOD_MS)
            }
        }
    }

    override fun stop() {
        job?.cancel()
        job = null
    }

    override fun clear() {
        stop()
        scope.cancel()
    }

    private companion object {
        /**
         * 20 × 60 × 1000 = 1,200,000 ms, waited after every attempt, whether it succeeded or
         * failed.
         */
        const val PERIOD_MS = 20 * 60 * 1000L
    }
}
