/*
 * Runs HTTP requests described by a JSON object on a background coroutine scope and reports each
 * result to a callback as a JavaScript object literal string. The JSON is decoded into FetchProps,
 * which chooses the client, timeouts, headers and body. The response status, URL and body are then
 * formatted into that literal. Failures become an error literal instead, while cancellation is
 * rethrown. close cancels the scope and closes the default client.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpMethod
import io.ktor.util.decodeBase64Bytes
import io.ktor.util.encodeBase64

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

/**
 * The default scope uses SupervisorJob, so one failed request does not cancel the others started
 * from the same instance.
 */
open class Fetch(
    private val coroutineScope: CoroutineScope =
        CoroutineScope(
            Dispatchers.IO
                + CoroutineName("SolriviaFetch")
                + SupervisorJob()
        ),
    private val httpClient: HttpClient = HttpClient { SharedHttpClients.applyConfig(this) }
) : ClosableModule {

    // Shape of the decoded request; resource is the URL and falls back to an empty string when
    // absent.
    @Serializable
    data class FetchProps(
        val resource: String? = null,
        val props: Props
    ) {
        @Serializable
        data class Props(
            val method: String = "GET",
            val headers: Map<String, String> = emptyMap(),
            val body: String? = null,
            val binary: Boolean = false,
            val ktor: Ktor? = null
        )

        /**
         * Optional per-request timeouts, and a pool name that selects a shared client in place of
         * the instance's own one.
         */
        @Serializable
        data class Ktor(
            val connectTimeoutMillis: Long? = null,
            val requestTimeoutMillis: Long? = null,
            val socketTimeoutMillis: Long? = null,
            val pool: String? = null
        )
    }

    // Returns the launched Job so callers can cancel one request; onPayload is called once per
    // request, with either a result or an error literal.
    fun fetch(props: JsonElement?, onPayload: suspend (String) -> Unit): Job {
        return coroutineScope.launch {
            try {
                // A null or JSON-null props leaves fetchProps null, so every setting below takes
                // its default, such as GET.
                val fetchProps = props?.let {
                    defaultJson.decodeFromJsonElement(FetchProps.serializer().nullable, it)
                }

                val url = fetchProps?.resource ?: ""
                val method = fetchProps?.props?.method ?: "GET"
                val headers = fetchProps?.props?.headers ?: emptyMap()
                val body = fetchProps?.props?.body
                val binary = fetchProps?.props?.binary == true
                val ktor = fetchProps?.props?.ktor
                val pool = ktor?.pool
                // Falls back to the default client when no pool is named or SharedHttpClients.get
                // returns null.
                val clientToUse = pool?.let { SharedHttpClients.get(it) } ?: httpClient

                val response = clientToUse.request(url) {
                    ktor?.let { kt ->
                        timeout {
                            connectTimeoutMillis = kt.connectTimeoutMillis
                            requestTimeoutMillis = kt.requestTimeoutMillis
                            socketTimeoutMillis = kt.socketTimeoutMillis
                        }
                    }
                    this.method = HttpMethod.parse(method)
                    headers {
                        headers.forEach { (key, value) ->
                            append(key, value)
                        }
                    }

                    // The header key lookup is exact but the value check ignores case, so
                    // "Content-Encoding: GZIP" compresses the body and "content-encoding: gzip"
                    // does not.
                    val wantsGzip = headers["Content-Encoding"]?.equals("gzip", ignoreCase = true) == true

                    body?.let { bodyString ->
                        // Binary bodies arrive base64-encoded
                        val source = if (binary) {
                            bodyString.decodeBase64Bytes()
                        } else {
                            bodyString.encodeToByteArray()
                        }
                        val data = if (wantsGzip) gzip(source) else source
                        setBody(data)
                    }
                }

                // Binary responses go back as base64, and text is escaped because both end up
                // inside a backtick literal.
                val returnBody = if (binary) {
                    response.readRawBytes().encodeBase64()
                } else {
                    response.bodyAsText().escapeForJs()
                }
                // A 404 from "/x" with text body "no" gives {status:404,statusText:`Not
                // Found`,url:`/x`,body:`no`}.
                val payload = "{status:${response.status.value},statusText:`${response.status.description.escapeForJs()}`,url:`${url.escapeForJs()}`,body:`$returnBody`}"
                onPayload.invoke(payload)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Uses the exception message, then its class name, then "error".
                val reason = (e.message ?: e::class.simpleName ?: "error").escapeForJs()
                onPayload.invoke("{ error: `$reason` }")
            }
        }
    }

    // Only the instance's own client is closed here; pooled clients from SharedHttpClients are
    // left open.
    override fun close() {
        coroutineScope.cancel("Fetch closed")
        httpClient.close()
    }
}
