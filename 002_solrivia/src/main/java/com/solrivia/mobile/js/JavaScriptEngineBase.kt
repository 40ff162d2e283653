/*
 * Provides the shared engine logic: it loads the main script bundle with a subclass fallback,
 * decodes info and status JSON, and runs a background pump that pulls queued bridge messages by
 * evaluating script and hands each one to the native modules, whose replies go back as further
 * evaluations. Critical logging and the pump both run in one supervisor scope on the default
 * dispatcher. close shuts the modules first and then cancels that scope. readBridgeMessages may be
 * called repeatedly, and a lock-guarded flag keeps at most one pump running.
 */
package com.solrivia.mobile.js

import com.solrivia.mobile.BuildKonfig
import com.solrivia.mobile.SyncLock
import com.solrivia.mobile.js.JSBundleSource.Info
import com.solrivia.mobile.js.JSBundleSource.Result.Success
import com.solrivia.mobile.logger.ErrorCode
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService
import com.solrivia.mobile.logger.kotlinSdkEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal abstract class JavaScriptEngineBase internal constructor(
    private val javaScriptModules: JavaScriptModules,
    internal val jsBundleSource: JSBundleSource,
    private val logService: LogService,
    private val logContextProvider: () -> LogContext = { LogContext() },
    val localBundle: Boolean = BuildKonfig.JS_ENV == "local"
) : JavaScriptEngine {

    // Takes the same four arguments without localBundle and derives it the same way as the primary
    // constructor's default, true only when BuildKonfig.JS_ENV is "local".
    constructor(
        javaScriptModules: JavaScriptModules,
        jsBundleSource: JSBundleSource,
        logService: LogService,
        logContextProvider: () -> LogContext
    ) : this(
        javaScriptModules,
        jsBundleSource,
        logService,
        logContextProvider,
        BuildKonfig.JS_ENV == "local"
    )

    // SupervisorJob keeps a failing log send or pump from cancelling the other coroutines in this
    // scope. close cancels the whole scope.
    private val coroutineScope = CoroutineScope(
        Dispatchers.Default + CoroutineName("SolriviaJsEngineBase") + SupervisorJob()
    )
    // Pause before polling again after a non-array result or a thrown error. It is open so a
    // subclass can override it.
    protected open val bridgeRetryDelayMs: Long = 1000L

    // Returns at once without waiting for the send. The log context is taken when the coroutine
    // runs, not when this is called.
    protected fun logCritical(eventName: String, error: String?) {
        coroutineScope.launch {
            logService.send(
                kotlinSdkEvent(
                    eventName,
                    error,
                    logContextProvider.invoke(),
                    ErrorCode.ENGINE
                )
            )
        }
    }

    abstract suspend fun mainScriptFallback(): Pair<String, Info>?
    suspend fun loadMainScript(currentVersion: String): Pair<String, Info>? {
        return when (val res = jsBundleSource.load(currentVersion)) {
            is Success -> {
                res.bundle to res.info
            }

            else -> {
                mainScriptFallback()
            }
        }
    }

    // On any decode failure this logs and returns a default Info, so callers always get a value.
    fun getInfo(infoJson: String): Info {
        return try {
            defaultJson.decodeFromString(Info.serializer(), infoJson)
        } catch (t: Throwable) {
            logCritical("engine-base-get-info-failed", t.message)
            Info()
        }
    }

    // A null input returns null without logging. The nullable serializer also turns JSON null into
    // null.
    fun getBundleStatus(statusJson: String?): JavaScriptEngine.Status? {
        return try {
            statusJson?.let {
                defaultJson.decodeFromString(
                    JavaScriptEngine.Status.serializer().nullable,
                    it
                )
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            logCritical("engine-base-bundle-status-failed", t.message)
            null
        }
    }

    fun saveBundleToCache(bundle: String, info: Info) {
        jsBundleSource.saveBundleToCache(bundle, info)
    }

    // Both the bundle and its info must be cached; if either is missing, the result is null.
    suspend fun getBundleFromCache(): Pair<String, Info>? {
        val bundle = jsBundleSource.getBundleFromCache()
        val info = jsBundleSource.getInfoFromCache()
        return if (bundle != null && info != null) {
            bundle to info
        } else {
            null
        }
    }

    private val pumpLock = SyncLock()

    // Guarded by pumpLock. It stays true from the moment a pump is claimed until that pump's
    // coroutine finishes.
    private var bridgePumpActive = false

    fun readBridgeMessages() {
        // The check and the set happen under one lock, so two concurrent callers cannot both start
        // a pump; the loser simply returns.
        val shouldStart = pumpLock.withLock {
            if (bridgePumpActive) {
                false
            } else {
                bridgePumpActive = true
                true
            }
        }

        if (!shouldStart) return

        coroutineScope.launch {
            try {
                pumpLoop()
            } finally {
                // Runs on normal exit, error or cancellation, so a later readBridgeMessages call
                // can start a fresh pump.
                pumpLock.withLock {
                    bridgePumpActive = false
                }
            }
        }
    }

    // Pulls queued messages from the JS bridge and dispatches each one to the native modules.
    private suspend fun pumpLoop() {
        // The reply callbacks below capture this flag. Once the loop stops, callbacks that fire
        // later skip their evaluations.
        var running = true

        while (running && coroutineScope.isActive) {
            var messagesJson: String? = null

            try {
                // One pull per iteration. After a batch is dispatched, the loop pulls again with
                // no delay.
                when (val res = evaluateJavaScript("javaScriptEngineBridge.pullMessages();")) {
                    is JavaScriptEngine.EvaluateSuccess -> {
                        messagesJson = res.result

                        // This string means pullMessages returned a promise rather than JSON. The
                        // pump stops and stays stopped until readBridgeMessages is called again.
                        if (messagesJson == "[object Promise]") {
                            logCritical(
                                "engine-base-bridge-non-json",
                                "promise-return unsupported: $messagesJson"
                            )

                            running = false
                            return
                        }

                        // Only text starting with "[" is parsed. Text that starts with "[" but is
                        // invalid JSON throws to the outer catch, which logs it and waits. Any
                        // other text, including null, is logged and retried after the delay.
                        if (messagesJson != null && messagesJson.startsWith("[")) {
                            defaultJson
                                .parseToJsonElement(messagesJson)
                                .jsonArray
                                .forEach { messageElement ->
                                    try {
                                        messageElement
                                            .jsonObject
                                            .let { message ->
                                                val messageId = message["id"]?.jsonPrimitive?.longOrNull
                                                javaScriptModules.callMethod(
                                                    message["method"]?.jsonPrimitive?.contentOrNull,
                                                    message["props"],
                                                    { payload ->
                                                        if (running) {
                                                            // The payload is spliced into the script as-is, so
                                                            // it must be a JS expression. For example, id 7 with
                                                            // payload {"a":1} evaluates
                                                            // callResult({messageId:7,payload:{"a":1}}).
                                                            evaluateJavaScript("javaScriptEngineBridge.callResult({messageId:$messageId,payload:$payload});")
                                                        }
                                                    },
                                                    { script ->
                                                        if (running) {
                                                            evaluateJavaScript(script)
                                                        }
                                                    }
                                                )
                                            }
                                    } catch (e: CancellationException) {
                                        // Catching per message lets one bad message be logged
                                        // while the rest of the batch is still dispatched.
                                        // Cancellation is rethrown so close can stop the loop.
                                        throw e
                                    } catch (t: Throwable) {
                                        logCritical(
                                            "engine-base-read-bridge-failed",
                                            "message dispatch: ${t.message}\n\nmessage: $messageElement"
                                        )
                                    }
                                }
                        } else {
                            logCritical("engine-base-bridge-non-json", messagesJson)

                            delay(bridgeRetryDelayMs)
                        }
                    }

                    is JavaScriptEngine.EvaluateFailure -> {
                        // A failed pull ends the pump without logging.
                        running = false
                        return
                    }
                }
            } catch (e: CancellationException) {
                // On the JVM, coroutine cancellation uses this exception type, so rethrowing it
                // lets scope cancellation end the loop instead of being logged and retried.
                throw e
            } catch (t: Throwable) {
                logCritical(
                    "engine-base-read-bridge-failed",
                    "${t.message}\n\nmessagesJson: $messagesJson"
                )

                delay(bridgeRetryDelayMs)
            }
        }
    }

    // Each step is wrapped separately, so a failure closing the modules still lets the scope be
    // cancelled.
    override fun close() {
        runCatching {
            javaScriptModules.close()
        }.onFailure { t ->
            t.printStackTrace()
        }

        runCatching {
            coroutineScope.cancel()
        }.onFailure { t ->
            t.printStackTrace()
        }
    }
}
