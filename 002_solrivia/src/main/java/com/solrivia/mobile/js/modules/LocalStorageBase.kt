/*
 * Adapts JSON bridge requests to storage operations that subclasses implement as suspend
 * functions. Each request is decoded into Props and run in an IO coroutine scope, and the reply
 * goes back through onPayload as a JS object literal string. close cancels that scope.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

abstract class LocalStorageBase : LocalStorage, ClosableModule {

    @Serializable
    data class Props(
        val key: String? = "",
        val value: String? = "",
    )

    /**
     * SupervisorJob keeps one failed request from cancelling the scope for the requests that
     * follow.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + CoroutineName("SolriviaLocalStorage") + SupervisorJob() )

    abstract suspend fun setItem(key: String, value: String?)
    abstract suspend fun getItem(key: String): String?

    override fun setItem(props: JsonElement?, onPayload: suspend (String) -> Unit) {
        coroutineScope.bridgeLaunch(onPayload) {
            val p: Props? = props?.let { defaultJson.decodeFromJsonElement(it) }
            // A null props or null key skips the write but still replies with an empty object.
            p?.key?.let { setItem(it, p.value) }
            onPayload("{}")
        }
    }

    override fun getItem(props: JsonElement?, onPayload: suspend (String) -> Unit) {
        coroutineScope.bridgeLaunch(onPayload) {
            val p: Props? = props?.let { defaultJson.decodeFromJsonElement(it) }
            // A null props, a null key or a missing stored value all yield "{ value: null }".
            val result = p?.key?.let { getItem(it) }
            if (result != null) {
                // The escaped value is wrapped in a JS template literal, so the script receives a
                // string.
                onPayload("{ value: `${result.escapeForJs()}` }")
            } else {
                onPayload("{ value: null }")
            }
        }
    }

    override fun close() {
        // Cancelling the scope cancels any request coroutines still running in it.
        coroutineScope.cancel("LocalStorage closed")
    }
}
