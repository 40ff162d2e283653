/*
 * Shadows WebView so that, while the shared failures count is positive, each loadDataWithBaseURL
 * reports a lost renderer to the client instead of loading, and counts down.
 */
package com.solrivia.mobile.bannerads

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/** A WebView whose next [failures] pages lose their renderer; later pages load. */
@Implements(WebView::class)
class FailingPagesWebView : ShadowWebView() {
    @RealObject
    private lateinit var real: WebView

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        // The count is decremented after the check, so failures = 1 fails the first page only and
        // later pages load. The count also keeps dropping below zero.
        if (failures-- > 0) {
            webViewClient.onRenderProcessGone(real, null)
        } else {
            performSuccessfulPageLoadClientCallbacks()
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        }
    }

    companion object {
        /**
         * The count is static and shared across instances and tests, so each test sets it before
         * loading.
         */
        var failures = 0
    }
}
