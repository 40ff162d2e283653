package com.solrivia.mobile.js.modules

import kotlinx.serialization.json.JsonElement

/**
 * Lets the SDK open urls itself.
 */
interface Application {
    /**
     * Open url.
     *
     * @param props: properties of the request.
     *
     * @param onPayload: receives the result as a string payload.
     */
    suspend fun openUrl(props: JsonElement?, onPayload: suspend (payload: String) -> Unit)
}
