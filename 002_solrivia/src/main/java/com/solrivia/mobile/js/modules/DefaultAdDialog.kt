/*
 * Connects an AdDialog to a JavaScript bridge. Each call decodes its JSON props, drives the
 * dialog, and replies through onPayload with a JavaScript object-literal string: empty on success,
 * or carrying an error. Dialog callbacks are passed back to JavaScript as adDialog.fire… calls
 * through evaluateJavaScript. All of this work runs on one main-thread scope, so close stops both
 * pending and later relays.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.interstitialads.AdDialog
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

class DefaultAdDialog(
    private val adDialog: AdDialog
): AdDialogModule, ClosableModule {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the handler only
     * prints failures that nothing else catches.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->  throwable.printStackTrace() })

    override fun load(
        props: JsonElement?,
        onPayload: suspend (payload: String) -> Unit,
        evaluateJavaScript: suspend (code: String) -> Unit,
    ) = bridgeLaunch(coroutineScope, onPayload) {
        val props = try {
            // A decoding failure is printed and treated like missing props, so JavaScript gets the
            // error reply instead of an exception.
            props?.let { defaultJson.decodeFromJsonElement<AdDialog.LoadProps?>(it) }
        } catch (e: Throwable) { e.printStackTrace(); null }
        if (props == null) {
            onPayload("{ error: 'AdDialog.load: props is empty or invalid' }")
            return@bridgeLaunch
        }

        val events = AdDialog.Events(
            onClick = { scene, button ->
                coroutineScope.launch { evaluateJavaScript("adDialog.fireClick($scene, $button)") }
            },
            onWebViewClick = { scene, targetUrl ->
                coroutineScope.launch {
                    // A present URL is escaped and wrapped in backticks as a template literal, and
                    // an absent one becomes the null literal.
                    val target = targetUrl?.let { "`${escapeForJs(it)}`" } ?: "null"
                    evaluateJavaScript("adDialog.fireWebViewClick($scene, $target)")
                }
            },
            onError = { scene, error ->
                coroutineScope.launch {
                    val errorParam = error?.let { "`${escapeForJs(it)}`" } ?: "null"
                    evaluateJavaScript("adDialog.fireWebViewError($scene, $errorParam)")
                }
            },
        )

        // The reply reflects only the load result; later events reach JavaScript through the
        // relays above.
        val res = adDialog.load(props, events)
        when (res) {
            AdDialog.LoadSuccess -> onPayload("{}")
            is AdDialog.LoadFailure -> onPayload("{ error: '${res.error}' }")
        }
    }

    override fun show(
        props: JsonElement?,
        onPayload: suspend (payload: String) -> Unit,
        evaluateJavaScript: suspend (code: String) -> Unit,
    ) = bridgeLaunch(coroutineScope, onPayload) {
        // Unlike in load, a decoding failure here is not caught here, and missing props fall back
        // to default ShowProps.
        val props = props?.let { defaultJson.decodeFromJsonElement<AdDialog.ShowProps?>(it) } ?: AdDialog.ShowProps()
        // The reply to show is sent when the dialog closes or on onError, not when show returns.
        adDialog.show(props, AdDialog.ShowEvents(
            onDialogClose = {
                coroutineScope.launch { evaluateJavaScript("adDialog.fireDialogClose()"); onPayload("{}") }
            },
            onError = { error ->
                coroutineScope.launch { onPayload("{ error: '$error' }") }
            }
        ))
    }

    override fun switchScene(
        props: JsonElement?,
        onPayload: suspend (String) -> Unit
    ) = bridgeLaunch(coroutineScope, onPayload) {
        // A missing or null scene leaves the current scene unchanged, and the call still replies
        // with an empty object.
        val scene = props?.let { defaultJson.decodeFromJsonElement<AdViewController.SwitchProps?>(it) }?.scene
        if(scene != null) {
            adDialog.switchScene(scene)
        }
        onPayload("{}")
    }

    override fun dismiss(onPayload: suspend (payload: String) -> Unit) =
        bridgeLaunch(coroutineScope, onPayload) {
            adDialog.dismiss()
            onPayload("{}")
        }

    override fun close() {
        // Cancelling the scope stops pending relays, and later launches on it never run their
        // bodies, so JavaScript receives no further events or replies.
        coroutineScope.cancel("AdDialog closed")
    }
}
