/*
 * Wraps a list of SdkLog entries in a log_list object, posts it to the log server and reports a
 * WebServiceResult without reading the answer's body.
 */
package com.solrivia.credentials

import com.solrivia.mobile.logger.LogConstants
import com.solrivia.serialization.json.defaultJson
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Uploads SDK logs to the log server as `{"log_list": [...]}`. */
class SdkLogWebService @Inject constructor(private val httpClient: HttpClient) {
    @Serializable
    private data class SdkLogRequest(@SerialName("log_list") val logList: List<SdkLog>)

    suspend fun sendLogs(logs: List<SdkLog>): WebServiceResult<Unit> = try {
        val response = httpClient.post(LogConstants.LOGS_URL) {
            contentType(ContentType.Application.Json)
            setBody(defaultJson.encodeToString(SdkLogRequest.serializer(), SdkLogRequest(logs)))
        }
        /**
         * Any 2xx status counts as delivered, unlike the event and credentials calls, which accept
         * only 200.
         */
        if (response.status.isSuccess()) {
            WebServiceSuccess(Unit)
        } else {
            WebServiceFailure(WebServiceError(statusMessage = "HTTP status: ${response.status.value}"))
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation ends the caller's coroutine instead of reading as an upload
        // failure; every other throwable is kept in the WebServiceError.
        throw e
    } catch (e: Throwable) {
        WebServiceFailure(WebServiceError(e))
    }
}
