package com.solrivia.mobile.js.modules

import kotlinx.serialization.json.JsonElement

/**
 * Only load and show are given evaluateJavaScript; dismiss takes no props.
 */
interface AdDialogModule {
    fun load(props: JsonElement?, onPayload: suspend (String) -> Unit, evaluateJavaScript: suspend (String) -> Unit)
    fun show(props: JsonElement?, onPayload: suspend (String) -> Unit, evaluateJavaScript: suspend (String) -> Unit)
    fun dismiss(onPayload: suspend (String) -> Unit)
    fun switchScene(props: JsonElement?, onPayload: suspend (String) -> Unit)
}
