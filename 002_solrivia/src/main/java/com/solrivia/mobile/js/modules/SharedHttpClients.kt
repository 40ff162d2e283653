/*
 * Keeps one lazily built Ktor HttpClient per pool key, created by a replaceable factory under a
 * mutex so concurrent callers share the same instance. warmUp fetches a pool's client on a
 * background IO scope and sends a HEAD request, discarding any failure. applyConfig sets gzip,
 * debug-only logging and a single timeout value for requests, connections and sockets. The test
 * hooks swap the factory and timeout, and resetForTest closes and forgets every cached client.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.IS_DEBUG

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.SIMPLE
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 共享 Ktor [HttpClient] — 按池 key 复用连接池。
 *
 * - key [POOL_ORTB]：ORTB 流量
 * - key [POOL_LOG]：日志上报
 *
 * 预热使用独立 coroutine scope（[warmUpScope]），不污染调用方生命周期。
 *
 * 测试：通过 [setFactoryForTest] 替换客户端工厂。
 */
object SharedHttpClients {
    const val POOL_ORTB = "ortb"
    const val POOL_LOG = "log"

    /** ORTB 预热目标 URL，触发 TCP+TLS 提前握手 */
    const val ORTB_WARMUP_URL = "https://ortb.example/"

    /** Ktor 默认超时（毫秒）；生产默认 60 秒，测试可通过 setDefaultTimeoutForTest 修改 */
    const val DEFAULT_TIMEOUT_MS = 60_000L
    /**
     * Read only when applyConfig runs, so a change affects clients built afterwards, while cached
     * clients keep the timeout they were built with.
     */
    private var defaultTimeoutMillis: Long = DEFAULT_TIMEOUT_MS

    private val mutex = Mutex()
    private val clients = mutableMapOf<String, HttpClient>()

    /** 测试可替换的客户端工厂 */
    private var factory: () -> HttpClient = ::defaultClient

    /**
     * getOrPut inside the lock runs the factory only when the key has no cached client, so two
     * coroutines asking for the same key at once receive the same client.
     */
    suspend fun get(poolKey: String): HttpClient = mutex.withLock {
        clients.getOrPut(poolKey) { factory() }
    }

    /** 异步预热：发起一次 HEAD 请求触发 TCP+TLS 握手；失败被忽略 */
    fun warmUp(poolKey: String, url: String) {
        warmUpScope.launch {
            // Errors from building the client or sending the request are caught here, and the
            // SupervisorJob keeps one failed launch from cancelling the shared scope.
            runCatching {
                val client = get(poolKey)
                HttpStatement(HttpRequestBuilder().apply {
                    url(url); method = HttpMethod.Head
                }, client).execute()
            }
        }
    }

    /** 池化场景统一使用的 HttpClient 配置（对外可复用） */
    fun applyConfig(config: HttpClientConfig<*>) {
        config.install(ContentEncoding) { gzip() }
        if (IS_DEBUG) {
            config.install(Logging) {
                logger = Logger.SIMPLE
                level = LogLevel.ALL
            }
        }
        config.install(HttpTimeout) {
            // The same value bounds all three phases, so the default 60_000 gives the whole
            // request, connecting and each socket read 60 seconds apiece.
            requestTimeoutMillis = defaultTimeoutMillis
            connectTimeoutMillis = defaultTimeoutMillis
            socketTimeoutMillis = defaultTimeoutMillis
        }
    }

    /** 共享 scope：预热任务 fire-and-forget */
    private val warmUpScope = CoroutineScope(
        Dispatchers.IO + CoroutineName("SharedHttpClientsWarmUp") + SupervisorJob()
    )

    private fun defaultClient(): HttpClient = HttpClient { applyConfig(this) }

    // === Test seams (internal) ===
    internal fun setFactoryForTest(f: () -> HttpClient) { factory = f }
    internal fun setDefaultTimeoutForTest(ms: Long) { defaultTimeoutMillis = ms }
    internal fun resetForTest() {
        // Each client is closed before the map is cleared, so its connections are released and the
        // next get builds a fresh client.
        clients.values.forEach { it.close() }
        clients.clear()
        factory = ::defaultClient
        defaultTimeoutMillis = DEFAULT_TIMEOUT_MS
    }
}
