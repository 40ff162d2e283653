/*
 * Bridges page script and native code in a WebView. Page calls to the annotated methods either
 * push a command into the shared channel or hop to the main thread to fire the close, close-button
 * and scene callbacks. Commands collected from the channel go back to the page through
 * solrivia.receiveCommand. onReady injects the script, and destroy cancels the scope.
 */
package com.solrivia.mobile.ads

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SolriviaJsInterface(
    private val script: String,
    private val webView: WebView,
    private val webViewChannel: WebViewChannel,
) {

    /**
     * SupervisorJob stops one failed launch from cancelling the channel collector, and failures
     * are only printed. Main.immediate runs the callbacks on the main thread, with no re-dispatch
     * when already there.
     */
    private val coroutineScope = CoroutineScope(
        Dispatchers.Main.immediate + CoroutineName("SolriviaJsInterface") + SupervisorJob() +
            CoroutineExceptionHandler { _, e -> e.printStackTrace() }
    )

    var onNativeCloseVisible: ((Boolean) -> Unit)? = null
    var onClose: (() -> Unit)? = null
    var onSwitchScene: ((Int) -> Unit)? = null

    init {
        coroutineScope.launch {
            webViewChannel.commands.collect { receiveCommand(it) }
        }
    }

    @JavascriptInterface
    fun sendCommand(action: String, payload: String) {
        // Errors are swallowed so that nothing propagates back into the page's call.
        runCatching { webViewChannel.receiveCommand(WebViewChannel.Command(action, payload)) }
    }

    @JavascriptInterface
    fun close() {
        coroutineScope.launch { runCatching { onClose?.invoke() } }
    }

    @JavascriptInterface
    fun setNativeCloseVisible(visible: Boolean) {
        coroutineScope.launch { runCatching { onNativeCloseVisible?.invoke(visible) } }
    }

    // The scene may arrive from JS as an int, a double or a string; all end up here.
    @JavascriptInterface
    fun switchScene(scene: Int) {
        coroutineScope.launch { runCatching { onSwitchScene?.invoke(scene) } }
    }

    // Unparsable strings fall back to scene 0.
    @JavascriptInterface
    fun switchScene(scene: String) { switchScene(scene.toIntOrNull() ?: 0) }

    @JavascriptInterface
    fun switchScene(scene: Double) { switchScene(scene.toInt()) }

    fun receiveCommand(command: WebViewChannel.Command) {
        val escapedAction = command.action?.let { escapeForJs(it) }
        val escapedPayload = command.payload?.let { escapeForJs(it) }
        // The escaped values sit inside template literals, and a null action or payload becomes
        // the text null.
        val receiveScript = "solrivia.receiveCommand(`${escapedAction}`, `${escapedPayload}`);"
        webView.evaluateJavascript(
            "if (solrivia) $receiveScript"
        ) {
        }
    }

    fun onReady() {
        // post queues the injection on the view's UI thread.
        webView.post {
            webView.evaluateJavascript(script) {
            }
        }
    }

    /**
     * After this the channel is no longer collected, and new launches never run.
     */
    fun destroy() {
        coroutineScope.cancel("SolriviaJsInterface destroyed")
    }
}
