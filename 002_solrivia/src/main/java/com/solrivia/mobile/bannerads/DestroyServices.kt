/*
 * Tears down a banner's services as a suspend action. It calls the ad service's onDestroy, then
 * cancels the banner's own coroutine scope, and finally closes the JavaScript engine.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.js.JavaScriptEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

private class DestroyServices(
    private val service: AdService,
    private val ownScope: CoroutineScope,
    private val engine: JavaScriptEngine,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Because of the finally block, the scope is cancelled and the engine closed even when
        // onDestroy fails or is cancelled. Other errors are only printed.
        try {
            try {
                service.onDestroy()
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        } finally {
            ownScope.cancel("BannerView destroyed")
            // Close the JS engine last.
            engine.close()
        }
    }
}
