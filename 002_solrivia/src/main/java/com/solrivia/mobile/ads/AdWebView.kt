/*
 * Hosts ad HTML with JavaScript on, plugins, caching, scrollbars and automatic pop-up windows off,
 * and a wide viewport. loadHtml installs a touch listener that flags user touches for
 * AdWebViewClient, and release() blanks the page and detaches two JavaScript bridges.
 */
package com.solrivia.mobile.ads

import android.content.Context
import android.view.MotionEvent
import android.webkit.WebSettings
import android.webkit.WebView

class AdWebView(context: Context) : WebView(context) {

    private var _isClicked: Boolean = false
    val isClicked get() = _isClicked

    init {
        settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
            @Suppress("DEPRECATION")
            pluginState = WebSettings.PluginState.OFF
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            builtInZoomControls = true
            displayZoomControls = false
            loadWithOverviewMode = true
            useWideViewPort = true
            mediaPlaybackRequiresUserGesture = false
        }
    }

    fun loadHtml(baseUrl: String?, html: String?) {
        // Any touch sets the flag. Returning true only for ACTION_MOVE swallows drags, while taps
        // still reach the page.
        setOnTouchListener { _, event ->
            _isClicked = true
            event.action == MotionEvent.ACTION_MOVE
        }

        // A null html loads an empty document.
        loadDataWithBaseURL(baseUrl, html ?: "", "text/html", "utf-8", null)
    }

    fun release() {
        onPause()
        stopLoading()
        loadUrl("about:blank")
        clearHistory()

        try {
            removeJavascriptInterface("jsBridge")
        } catch (e: Throwable) {
            // ignore
        }

        try {
            removeJavascriptInterface("solriviaBridge")
        } catch (e: Throwable) {
            // ignore
        }
    }
}
