/*
 * Sends a GET to one of two fixed JSON endpoints, chosen by the ipv4 flag, and wraps the outcome.
 * Only a 200 response whose body parses as PingEventResponse becomes WebServiceSuccess. A non-200
 * status or any thrown error becomes WebServiceFailure.
 */
package com.solrivia.mobile.pingWebService

import com.solrivia.credentials.WebServiceError
import com.solrivia.credentials.WebServiceFailure
import com.solrivia.credentials.WebServiceResult
import com.solrivia.credentials.WebServiceSuccess
import com.solrivia.mobile.legacy.LogUtil
import com.solrivia.mobile.pingWebService.response.PingEventResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.util.concurrent.CancellationException
import javax.inject.Inject

class PingEventWebServiceImpl @Inject constructor(
    private val httpClient: HttpClient
) : PingEventWebService {

    /**
     * Every error comes back as WebServiceFailure; a cancellation is rethrown, so a stopped
     * scheduler's loop ends instead of going on with an empty IP.
     */
    override suspend fun pingEvent(ipv4: Boolean): WebServiceResult<PingEventResponse> {
        try {
            val httpResponse: HttpResponse = httpClient.request {
                // true selects the v4 endpoint, false the v6 one.
                url(if (ipv4) PING_V4_URL else PING_V6_URL)
                method = HttpMethod.Get
            }

            // Only exactly 200 counts; a 204 or other 2xx becomes a failure with a message such as
            // "HTTP status: 204".
            if (httpResponse.status != HttpStatusCode.OK) {
                return WebServiceFailure(WebServiceError(statusMessage = "HTTP status: ${httpResponse.status.value}"))
            }

            // A body that fails to parse throws here and lands in the Throwable catch below.
            val response = httpResponse.body<PingEventResponse>()
            return WebServiceSuccess(response)

        } catch (e: CancellationException) {
            LogUtil.error("Ping", e.message.orEmpty())
            throw e
        } catch (e: Throwable) {
            LogUtil.error("Ping", e.message.orEmpty())
            return WebServiceFailure(WebServiceError(e))
        }
    }

    companion object {
        private const val PING_V4_URL = "https://ping4-us.adnetwork.example/json"
        private const val PING_V6_URL = "https://ping6-us.adnetwork.example/json"
    }
}
