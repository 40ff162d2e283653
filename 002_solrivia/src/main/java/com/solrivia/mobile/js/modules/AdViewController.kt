/*
 * Forwards scene switches and dismissals to callbacks set by its owner, running them on the main
 * thread and answering each with an empty JSON object through onPayload.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

class AdViewController {
    var onSwitch: ((Int) -> Unit)? = null
    var onDismiss: (() -> Unit)? = null

    suspend fun switchScene(props: JsonElement?, onPayload: suspend (String) -> Unit) =
        withContext(Dispatchers.Main.immediate) {
            bridgeGuard(onPayload, {
                // If props is null or a JSON null, requestProps is null, so no switch happens but
                // the reply is still sent.
                val requestProps = props?.let { defaultJson.decodeFromJsonElement(SwitchProps.serializer().nullable, it) }
                requestProps?.scene?.let { onSwitch?.invoke(it) }
                onPayload("{}")
            })
        }

    suspend fun dismiss(onPayload: suspend (String) -> Unit) =
        withContext(Dispatchers.Main.immediate) {
            // The reply is sent even when no onDismiss handler is set.
            onDismiss?.invoke()
            onPayload("{}")
        }

    @Serializable
    data class SwitchProps(
        val scene: Int? = null
    )
}
