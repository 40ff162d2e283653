/*
 * Follows one ad load with the flags isLoaded and isError. At most one of them is ever set,
 * because each path that sets one first checks both. A commit or a finish reports success through
 * markLoaded, while a timeout posted from onPageStarted or a lost render process reports failure.
 * Resource and HTTP errors never fail the load themselves; they only add host:code entries to the
 * timeout message.
 */
package com.solrivia.mobile.ads

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * [WebViewClient] for ad creatives. Reports load start, load finish, load
 * errors (optionally including a load timeout of [timeoutMsec]) and
 * user-initiated external link navigation through callbacks.
 */
open class AdWebViewClient(
    private val timeoutMsec: Long? = null,
) : WebViewClient() {

    var onStartLoading: (() -> Unit)? = null
    var onFinishLoading: (() -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onOpenExternalLink: ((String?) -> Unit)? = null

    /**
     * Neither flag is ever cleared, so once a load has succeeded or failed, this client reports no
     * further finish or error.
     */
    private var isLoaded: Boolean = false
    private var isError: Boolean = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The set keeps insertion order and stores a repeated host:code pair only once, so one failing
     * resource cannot fill all ten slots.
     */
    private val resourceErrorList: LinkedHashSet<String> = linkedSetOf()

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (view == null) {
            Log.e(TAG, "onPageStarted failed, WebView is null")
            return
        }
        try {
            super.onPageStarted(view, url, favicon)
            if (!isLoaded) {
                // The timeout is armed only before a load completes. Each onPageStarted before
                // then posts another callback, and none is cancelled. This is why handleTimeout
                // must ignore callbacks that run after a successful load or an error.
                timeoutMsec?.let { timeoutMs ->
                    mainHandler.postDelayed({ handleTimeout(view, timeoutMs) }, timeoutMs)
                }
            }
            // This fires on every page start, including the about:blank page that
            // AdWebView.release() loads.
            onStartLoading?.invoke()
        } catch (e: Exception) {
            Log.e(TAG, "onPageStarted failed for url: $url : ${Log.getStackTraceString(e)}")
        }
    }

    /**
     * A committed first frame can mark success before onPageFinished arrives; the guard in
     * markLoaded keeps onFinishLoading to a single call.
     */
    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        if (view == null) {
            Log.e(TAG, "onPageCommitVisible failed, WebView is null")
            return
        }
        markLoaded()
    }

    private fun markLoaded() {
        if (isLoaded || isError) return
        isLoaded = true
        onFinishLoading?.invoke()
    }

    private fun handleTimeout(view: WebView, timeoutMs: Long) {
        // After an error the release's blank page arms another timeout, which is not reported.
        if (isLoaded || isError) return
        isError = true
        (view as? AdWebView)?.release()
        // For example, with timeoutMs 5000 and one recorded entry host:404, the message reads:
        // WebView load timed out in 5000 ms; failed=host:404.
        val detail = if (resourceErrorList.isEmpty()) "" else "; failed=" +
            resourceErrorList.joinToString(",")
        onError?.invoke("WebView load timed out in $timeoutMs ms$detail")
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        try {
            // didCrash is null when no detail is given, and the message then shows didCrash=null.
            val crashed = detail?.didCrash()
            if (!isLoaded && !isError) {
                isError = true
                onError?.invoke("WebView render process gone (didCrash=$crashed)")
            }
            (view as? AdWebView)?.release()
        } catch (e: Exception) {
            // Best-effort cleanup only.
        }
        // Returning true tells WebView that the loss is handled, so the app process is not
        // terminated.
        return true
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        // This records WebView's own error code, while onReceivedHttpError records HTTP status
        // codes, so both kinds share one list.
        recordResourceError(request, error?.errorCode)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        recordResourceError(request, errorResponse?.statusCode)
    }

    // Keeps a bounded set of "host:code" entries for the timeout diagnostic.
    private fun recordResourceError(request: WebResourceRequest?, code: Int?) {
        // Requests without a URL host are skipped, and a null code is written as ?. Once ten
        // entries exist, new ones are dropped.
        val host = request?.url?.host ?: return
        if (resourceErrorList.size < MAX_RESOURCE_ERRORS) {
            resourceErrorList += "$host:${code ?: "?"}"
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // After a timeout or a crash, the finish of the blank page that release() loads stops here
        // and cannot mark success.
        if (isError) return
        if (view == null) {
            Log.e(TAG, "onPageFinished failed, WebView is null")
            return
        }
        Log.d(TAG, "onPageFinished: $view")
        try {
            markLoaded()
            view.setBackgroundColor(Color.TRANSPARENT)
        } catch (e: Exception) {
            Log.e(TAG, "onPageFinished failed for url: $url : ${Log.getStackTraceString(e)}")
        }
    }

    // All navigations are blocked inside the WebView; only ones after a user touch are forwarded.
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Log.d(TAG, "shouldOverrideUrlLoading, url: $url")
        if (view == null) {
            Log.e(TAG, "shouldOverrideUrlLoading failed, WebView is null")
            return false
        }
        try {
            (view as? AdWebView)?.let { adWebView ->
                if (adWebView.isClicked) {
                    handleWebViewClick(url, adWebView)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "shouldOverrideUrlLoading failed for url: $url : ${Log.getStackTraceString(e)}")
        }
        return true
    }

    private fun handleWebViewClick(url: String?, adWebView: AdWebView) {
        onOpenExternalLink?.invoke(url)
    }

    companion object {
        private val TAG = AdWebViewClient::class.java.simpleName
        private const val MAX_RESOURCE_ERRORS = 10
    }
}
