package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

/**
 * In-memory implementation of [InAppMemoryCache].
 */
internal object InAppMemoryCacheCommon : InAppMemoryCache {
    /**
     * Coroutine scope on which the cache operations run.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + CoroutineName("SolriviaInAppMemoryCache") + SupervisorJob())

    // Concurrent, as the operations run at the same time on the IO dispatcher.
    internal val cache: MutableMap<String, String> = ConcurrentHashMap()

    override fun setItem(props: JsonElement?, onPayload: suspend (payload: String) -> Unit) = bridgeLaunch(coroutineScope, onPayload) {
        val props = props?.let {
            defaultJson.decodeFromJsonElement(Props.serializer().nullable, it)
        }
        // A present key with a null value removes that key; missing props or a null key change
        // nothing.
        if (props?.key != null && props.value != null) {
            cache[props.key] = props.value
        } else if (props?.key != null) {
            cache.remove(props.key)
        }
        // Every call gets "{}", whether it stored, removed or did nothing.
        onPayload("{}")
    }

    override fun getItem(props: JsonElement?, onPayload: suspend (payload: String) -> Unit) = bridgeLaunch(coroutineScope, onPayload) {
        val props = props?.let { defaultJson.decodeFromJsonElement(Props.serializer().nullable, it) }
        val key = props?.key
        // A missing key answers exactly like an unknown key.
        if (props == null || key == null) return@bridgeLaunch onPayload("{ value: null }")
        val value = cache[key]
        if (value != null) {
            // The value sits inside a JavaScript backtick literal, so it is escaped first; a raw
            // backtick in the stored text would end the literal early.
            onPayload("{ value: `${value.escapeForJs()}` }")
        } else {
            onPayload("{ value: null }")
        }
    }

    /**
     * Usage: InAppMemoryCache.setItem(props) and InAppMemoryCache.getItem(props).
     * @property key The key to store or retrieve.
     * @property value The value for the key (to store); a null value removes the key.
     */
    @Serializable
    data class Props(
        val key: String? = null,
        val value: String? = null,
    )
}
