package com.solrivia.mobile.nativeads

import io.ktor.client.HttpClient
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.LoggingConfig
import io.ktor.client.plugins.logging.SIMPLE
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class InsistentUrlDelivery(
    private val httpClient: HttpClient = HttpClient { },
    private val retryWaitMillis: Long = TOTAL_RETRY_WAIT_INTERVAL_MILLISECONDS
) {

    companion object {
        const val TOTAL_RETRY_WAIT_INTERVAL_MILLISECONDS = 10_000L // each retry request has 10 seconds interval
        const val TOTAL_RETRY_TIMES = 3 // each url is attempted at most 3 times
    }

    private val urls = mutableListOf<UrlItem>()
    private var job: Job? = null

    private fun configureLogging(config: LoggingConfig) {
        config.logger = Logger.SIMPLE
        config.level = LogLevel.ALL
    }

    fun deliver(urlItem: UrlItem) {
        // The queue and the job are shared with the delivery loop, so both are touched under its lock.
        synchronized(urls) {
            urls.add(urlItem)
            startDelivery()
        }
    }

    /**
     * Sends the queued urls one by one. A failed url is put back at the end of the queue,
     * up to 3 attempts, waiting [retryWaitMillis] between requests while the queue is not empty.
     */
    private fun startDelivery() {
        // Only one delivery loop runs at a time. Later calls just append to the queue that loop is
        // draining.
        if (job != null) return
        job = CoroutineScope(Dispatchers.IO).launch {
            while (true) {
                val item = synchronized(urls) {
                    // Clearing the job lets the next deliver start a new loop.
                    if (urls.isEmpty()) {
                        job = null
                        break
                    }
                    urls.removeAt(0)
                }
                // An item that has already failed 3 times is dropped here, and its onDelivered is
                // never called.
                if (item.retryTimes < TOTAL_RETRY_TIMES) {
                    val response = try {
                        val request = HttpRequestBuilder().apply {
                            url(item.url)
                            this.method = HttpMethod.Get
                        }
                        HttpStatement(request, httpClient).execute()
                    } catch (th: Throwable) {
                        null
                    }
                    if (response?.status?.isSuccess() == true) {
                        item.onDelivered?.invoke()
                    } else {
                        // failed, add into queue
                        item.retryTimes++
                        synchronized(urls) { urls.add(item) }
                    }
                }
                // The wait follows successes as well as failures, so queued requests are spaced
                // retryWaitMillis apart.
                if (synchronized(urls) { urls.isNotEmpty() }) {
                    delay(retryWaitMillis)
                }
            }
        }
    }
}
