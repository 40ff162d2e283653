package com.solrivia.mobile.logger

import java.util.concurrent.CancellationException

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** [LogService] that POSTs each [LogEvent] as its own request. */
internal class FetchLogService(
    private val transport: LogTransport,
) : LogService {

    /**
     * The request body has the shape {"log_list": [...]}, and send always puts exactly one event
     * in the list.
     */
    @Serializable
    private data class SdkLogRequest(@SerialName("log_list") val logList: List<LogEvent>)

    override suspend fun send(event: LogEvent) = post(event)

    private suspend fun post(event: LogEvent) {
        try {
            val headers = mapOf("Content-Type" to "application/json")
            val body = loggerJson.encodeToString(
                SdkLogRequest.serializer(),
                SdkLogRequest(logList = listOf(event)),
            )
            // Encoding or transport errors are dropped by the catch below. Only cancellation
            // propagates.
            transport.post(LogConstants.LOGS_URL, headers, body)
        } catch (e: CancellationException) {
            // Never swallow coroutine cancellation (scope was cancelled).
            throw e
        } catch (_: Throwable) {
            // Any other failure: drop the log, never surface to host app.
        }
    }
}
