/*
 * Tears down a banner's service. The ad service is told to destroy, and then the banner's own
 * coroutine scope is cancelled and the JavaScript engine closed.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.js.JavaScriptEngine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class ServiceDestroyAction(
    private val adService: AdService?,
    private val ownScope: CoroutineScope,
    private val javaScriptEngine: JavaScriptEngine?,
) {
    suspend fun run() {
        try {
            adService?.onDestroy()
        } catch (cancellation: CancellationException) {
            closeResources()
            throw cancellation
        } catch (throwable: Throwable) {
            // Other failures are only printed, so cleanup still runs.
            throwable.printStackTrace()
        }
        closeResources()
    }

    private fun closeResources() {
        ownScope.cancel("BannerView destroyed")
        // A failure while closing the engine is swallowed.
        runCatching { javaScriptEngine?.close() }
    }
}
