/*
 * Runs a JavaScript-style timeout: setTimeout reads an optional delay from the JSON props, waits
 * in a coroutine on a shared IO scope, then sends "{}" through onPayload, and close cancels that
 * shared scope.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

class SetTimeout : ClosableModule {
    /**
     * SupervisorJob keeps one failed timeout from cancelling the others in this scope.
     */
    private val coroutineScope =
        CoroutineScope(Dispatchers.IO + CoroutineName("SolriviaSetTimeout") + SupervisorJob())

    @Serializable
    data class SetTimeoutProps(val milliseconds: Long? = null)

    fun setTimeout(props: JsonElement?, onPayload: suspend (String) -> Unit): Job {
        return bridgeLaunch(coroutineScope, onPayload) {
            val setTimeoutProps: SetTimeoutProps? =
                props?.let { defaultJson.decodeFromJsonElement(SetTimeoutProps.serializer().nullable, it) }
            // With null props or no milliseconds, nothing waits and "{}" is sent at once; delay
            // also returns immediately for zero or negative values.
            setTimeoutProps?.milliseconds?.let {
                delay(it)
            }
            onPayload.invoke("{}")
        }
    }

    override fun close() {
        coroutineScope.cancel("SetTimeout closed")
    }
}
