package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.js.JavaScriptEngine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Inner body of [InterstitialAdBase.destroy]. Signals service.onDestroy
 * (bounded by a 2-second timeout) when the engine is started, then always
 * cancels the per-instance [ownScope] and closes the JS engine.
 */
internal class DestroyTask(
    private val engine: JavaScriptEngine,
    private val ownScope: CoroutineScope,
    private val service: AdService,
) {
    suspend fun execute() {
        try {
            if (engine.isStarted()) {
                try {
                    // A timeout yields null instead of throwing, so a slow onDestroy just ends
                    // after 2000 ms.
                    withTimeoutOrNull(DESTROY_TIMEOUT_MS) { service.onDestroy() }
                } catch (ce: CancellationException) {
                    // Cancellation of the caller still propagates; other service failures are only
                    // printed.
                    throw ce
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        } finally {
            // The finally block runs on success, failure and cancellation alike, so scope and
            // engine are always released.
            ownScope.cancel("InterstitialAdBase destroyed")
            engine.close()
        }
    }

    private companion object {
        const val DESTROY_TIMEOUT_MS: Long = 2_000L
    }
}
