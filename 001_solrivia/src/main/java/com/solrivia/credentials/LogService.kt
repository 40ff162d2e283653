/*
 * Queues SDK logs in a database and uploads them through the web service on an IO coroutine. A log
 * that is saved triggers tryResendRequest, which takes a batch from the queue via shiftExactly and
 * uploads it. A log that cannot be saved is uploaded directly. Logs from a failed upload go back
 * into the queue. The isRetryInProgress flag lets only one resend run at a time and is cleared
 * after each upload or load failure.
 */
package com.solrivia.credentials

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Singleton
class LogService @Inject constructor(
    private val sdkLogWebService: SdkLogWebService,
    private val sdkLogDatabaseService: SdkLogDatabaseService
) {

    /**
     * Runs the database and network calls off the caller's thread, so send returns before any of
     * them finish.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    // Flag to prevent concurrent retries
    @Volatile
    private var isRetryInProgress: Boolean = false

    fun send(sdkLog: SdkLog) {
        val logs: List<SdkLog> = listOf(sdkLog)

        coroutineScope.launch {
            when (sdkLogDatabaseService.save(logs)) {
                is SdkLogDatabaseService.SdkLogSaveSuccess -> {
                    Log.d("LogService", "Log was added to queue")
                    tryResendRequest()
                }

                is SdkLogDatabaseService.SdkLogSaveFailure -> {
                    Log.d("LogService", "Log upload start")
                    upload(logs)
                }
            }
        }
    }

    private suspend fun upload(logs: List<SdkLog>) {
        when (sdkLogWebService.sendLogs(logs)) {
            is WebServiceSuccess -> {
                isRetryInProgress = false
            }

            is WebServiceFailure -> {
                // Cleared before the logs are saved again, so the next queued log can start a new
                // resend.
                isRetryInProgress = false

                // Save failed logs back to queue
                sdkLogDatabaseService.save(logs)
            }
        }
    }

    private suspend fun tryResendRequest() {
        // The check and the set happen together under the lock, so two coroutines cannot both
        // start a resend. The suspending load stays outside the lock, since synchronized cannot
        // span a suspension.
        synchronized(this) {
            if (isRetryInProgress) return
            isRetryInProgress = true
        }

        when (val result: SdkLogDatabaseService.SdkLogDataLoadResult = sdkLogDatabaseService.shiftExactly(LIMIT_TO_SEND)) {
            is SdkLogDatabaseService.SdkLogDataLoadSuccess -> {
                upload(result.logs)
            }

            is SdkLogDatabaseService.SdkLogDataLoadFailure -> {
                // Cleared here too; otherwise a load failure would block every later resend.
                isRetryInProgress = false
                Log.e("LogService", "Log: ${result.error}")
            }
        }
    }

    companion object {
        // Provider caching events
        const val ERROR_PROVIDER_CACHING_NOT_STARTED: Int = 72411
        const val ERROR_PROVIDER_CACHING_NOT_FINISHED: Int = 72412
        const val ERROR_PROVIDER_CACHING_TIMED_OUT: Int = 72413

        // Provider usage events
        const val ERROR_PROVIDER_NOT_SHOWN: Int = 72414

        // Provider internal event
        const val ERROR_PROVIDER_INTERNAL: Int = 72415

        const val ERROR_PROVIDER_EMPTY_QUEUE: Int = 72416

        const val ERROR_SDK_NOT_STARTED: Int = 72417

        const val ERROR_PROVIDER_NOT_INITIALIZED: Int = 72418

        const val PSEUDOERROR_BANNER_LOAD: Int = 92785

        const val PSEUDOERROR_BANNER_FAILED_TO_LOAD: Int = 92786

        const val ERROR_SDK_SESSION: Int = 73628


        const val LIMIT_TO_SEND: Int = 5
    }
}
