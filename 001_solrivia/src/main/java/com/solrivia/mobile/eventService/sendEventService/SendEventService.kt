/*
 * Sends one SendEventRequest as JSON to the event server and maps the outcome to a
 * WebServiceResult. A 200 answer's body is decoded into a SendEventResponse. Any other status
 * becomes a failure holding the status code. Any exception from sending or decoding becomes a
 * failure holding that throwable.
 */
package com.solrivia.mobile.eventService.sendEventService

import com.solrivia.credentials.WebServiceError
import com.solrivia.credentials.WebServiceFailure
import com.solrivia.credentials.WebServiceResult
import com.solrivia.credentials.WebServiceSuccess
import com.solrivia.mobile.eventService.request.SendEventRequest
import com.solrivia.mobile.eventService.response.SendEventResponse
import com.solrivia.serialization.json.defaultJson
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import javax.inject.Inject

/** Posts events to the event server; only HTTP 200 with a readable answer is a success. */
class SendEventService @Inject constructor(private val httpClient: HttpClient) {
    suspend fun sendEvent(request: SendEventRequest): WebServiceResult<SendEventResponse> = try {
        val response = httpClient.post(EVENT_URL) {
            contentType(ContentType.Application.Json)
            setBody(defaultJson.encodeToString(SendEventRequest.serializer(), request))
        }
        // A 200 answer whose body is not a valid SendEventResponse throws in decodeFromString and
        // is caught below as a failure.
        if (response.status == HttpStatusCode.OK) {
            WebServiceSuccess(defaultJson.decodeFromString(SendEventResponse.serializer(), response.bodyAsText()))
        } else {
            WebServiceFailure(WebServiceError(statusMessage = "HTTP status: ${response.status.value}"))
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not mistaken for a network error.
        throw e
    } catch (e: Throwable) {
        WebServiceFailure(WebServiceError(e))
    }

    companion object {
        private const val EVENT_URL = "https://events-us.adnetwork.example/event"
    }
}
