package com.solrivia.mobile.logger

/**
 * Platform HTTP transport (url + headers + body).
 */
interface LogTransport {
    /**
     * Suspending, so call it from a coroutine; body is already-encoded text, not an object.
     */
    suspend fun post(url: String, headers: Map<String, String>, body: String)
}
