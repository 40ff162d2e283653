/*
 * Relays commands between a web page's JavaScript and native code. sendCommand decodes JSON props
 * into a Command and emits it on the shared commands flow. subscribe stores the script evaluator
 * that receiveCommand later uses to call webViewChannel.receiveCommand inside the page. All work
 * runs on one IO scope with a supervisor job, so one failing launch does not cancel the others.
 * close clears the evaluator and cancels that scope.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.ads.WebViewChannel
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

class DefaultWebViewChannel : WebViewChannel, ClosableModule {

    private val coroutineScope = CoroutineScope(
        Dispatchers.IO +
            CoroutineName("SolriviaWebViewChannel") +
            SupervisorJob() +
            CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() },
    )

    /**
     * With no replay, collectors miss commands emitted before they subscribe; up to 64 emissions
     * are buffered before emit suspends.
     */
    private val _commands = MutableSharedFlow<WebViewChannel.Command>(
        replay = 0,
        extraBufferCapacity = 64,
    )
    override val commands: SharedFlow<WebViewChannel.Command> = _commands.asSharedFlow()

    private var evaluateJavaScript: (suspend (String) -> Unit)? = null

    fun sendCommand(props: JsonElement?, onPayload: suspend (String) -> Unit): Job {
        return bridgeLaunch(coroutineScope, onPayload) {
            // Null props or a JSON null decode to no command, which skips the emit but still
            // answers with "{}".
            val commandValue = props?.let {
                defaultJson.decodeFromJsonElement(
                    WebViewChannel.Command.serializer().nullable,
                    it,
                )
            }
            commandValue?.let { command -> _commands.emit(command) }
            onPayload("{}")
        }
    }

    fun subscribe(
        onPayload: suspend (String) -> Unit,
        evaluateJavaScript: suspend (script: String) -> Unit,
    ): Job {
        return coroutineScope.launch {
            // This is set inside the launched coroutine, so receiveCommand can still find it null
            // right after subscribe returns and then skips the script.
            this@DefaultWebViewChannel.evaluateJavaScript = evaluateJavaScript
            onPayload("{}")
        }
    }

    override fun receiveCommand(command: WebViewChannel.Command) {
        coroutineScope.launch {
            evaluateJavaScript?.invoke("webViewChannel.receiveCommand(`${command.action?.escapeForJs()}`, `${command.payload?.escapeForJs()}`);")
        }
    }

    override fun close() {
        evaluateJavaScript = null
        coroutineScope.cancel("WebViewChannel closed")
    }
}
