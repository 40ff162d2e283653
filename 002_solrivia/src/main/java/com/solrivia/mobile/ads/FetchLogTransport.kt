package com.solrivia.mobile.ads

import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.js.modules.SharedHttpClients
import com.solrivia.mobile.logger.LogConstants
import com.solrivia.mobile.logger.LogTransport
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * [LogTransport] that POSTs through the JS bridge's [Fetch], on the shared "log" pool with the
 * log timeout. Returns once the request has finished; a failed request ends in an exception.
 */
class FetchLogTransport(private val fetch: Fetch) : LogTransport {
    override suspend fun post(url: String, headers: Map<String, String>, body: String) {
        val props = buildJsonObject {
            put("resource", url)
            putJsonObject("props") {
                put("method", "POST")
                put("headers", buildJsonObject { headers.forEach { (k, v) -> put(k, JsonPrimitive(v)) } })
                put("body", body)
                putJsonObject("ktor") {
                    put("pool", SharedHttpClients.POOL_LOG)
                    put("requestTimeoutMillis", LogConstants.TIMEOUT_MS)
                }
            }
        }
        var payload = ""
        fetch.fetch(props) { payload = it }.join()
        check(!payload.startsWith("{ error")) { payload }
    }
}
