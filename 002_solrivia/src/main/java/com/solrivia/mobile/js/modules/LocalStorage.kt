package com.solrivia.mobile.js.modules

import kotlinx.serialization.json.JsonElement

/**
 * A storage interface for key/value string pairs.
 */
interface LocalStorage {
    /**
     * Stores a key/value pair.
     *
     * @param props A JSON element containing key/value information. Implementations
     * may expect a specific JSON structure.
     * @param onPayload A suspend callback invoked with a payload string after
     * the operation completes.
     */
    fun setItem(props: JsonElement?, onPayload: suspend (payload: String) -> Unit)

    /**
     * Retrieves the stored value for a given key.
     *
     * @param props A JSON element containing the key to retrieve. Implementations may
     * expect a specific JSON structure.
     * @param onPayload Callback invoked with the resulting payload string
     * after retrieval.
     */
    fun getItem(props: JsonElement?, onPayload: suspend (payload: String) -> Unit)
}
