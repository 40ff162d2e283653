/*
 * Runs SDK startup on the main thread and exposes flag lookup, bid tokens and event logging, all
 * of which go through the JavaScript engine. init stores the params, calls Initialization and
 * records the outcome in isInitialized and in a CompletableDeferred. getFlag and getBidToken
 * suspend on that deferred through awaitInit, so init must be called first, or they return null or
 * an empty string. sendEvent instead checks isInitialized and hands its script to eventScope
 * without waiting. onDestroy cancels the deferred, closes the engine and clears the static
 * instance.
 */
package com.solrivia.mobile

import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import com.solrivia.mobile.js.modules.SharedHttpClients
import com.solrivia.mobile.logger.ErrorCode
import com.solrivia.mobile.logger.LogSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class SolriviaMobileInternal internal constructor(
    private val initialization: Initialization,
    private val paramsHolder: InitParamsHolder,
    private val javaScriptEngine: JavaScriptEngine,
) {
    /**
     * Set to true only when initialization succeeds; it gates sendEvent and makes repeat init
     * calls return success at once.
     */
    var isInitialized: Boolean = false
        private set

    /**
     * SupervisorJob keeps one failed event launch from cancelling the others, and the handler
     * prints any uncaught error.
     */
    private val eventScope: CoroutineScope = CoroutineScope(
        Dispatchers.Main + SupervisorJob() + CoroutineExceptionHandler { _, t ->
            t.printStackTrace()
        },
    )
    /**
     * Null before the first init and after onDestroy, which makes awaitInit throw.
     */
    private var initDeferred: CompletableDeferred<Unit>? = null

    suspend fun init(initParams: InitParams): InitResult = withContext(Dispatchers.Main) {
        // Assigned before the early return and before init runs, so instance names the last object
        // whose init was called, even if that init fails.
        _instance = this@SolriviaMobileInternal
        if (isInitialized) {
            return@withContext InitSuccess
        }
        paramsHolder.params = initParams
        // Created before initialization.init runs, so getFlag and getBidToken called during init
        // wait on it instead of failing. Calling init() again after a failure replaces it with a
        // fresh one; this call still completes its own, so callers already waiting on it resume.
        val deferred = CompletableDeferred<Unit>()
        initDeferred = deferred

        when (
            val result = initialization.init(
                Initialization.InitParams(initParams.key, paramsHolder.sdkPlugin.pluginName),
            )
        ) {
            Initialization.Result.Success -> {
                isInitialized = true
                // The connection pool is warmed only on success.
                SharedHttpClients.warmUp(SharedHttpClients.POOL_ORTB, SharedHttpClients.ORTB_WARMUP_URL)
                javaScriptEngine.evaluateJavaScript(
                    "adService.sendEvent(`sdk-init`, undefined, undefined, undefined, ${solriviaNowMs()})",
                )
                deferred.complete(Unit)
                InitSuccess
            }
            is Initialization.Result.Failure -> {
                // The error text is escaped before it goes inside the template literal, so
                // backticks or quotes in it cannot end the script early.
                javaScriptEngine.evaluateJavaScript(
                    "adService.sendEvent(`sdk-init`, ${ErrorCode.INIT}, `${
                        escapeForJs(result.error)
                    }`, undefined, ${solriviaNowMs()})",
                )
                val error = IllegalStateException("Solrivia SDK init failed: ${result.error}")
                // Waiters in awaitInit then throw this IllegalStateException, which getFlag and
                // getBidToken turn into null and an empty string.
                deferred.completeExceptionally(error)
                InitFailure(result.error)
            }
        }
    }

    /** Replaces the privacy params on the stored init params. Ignored before init(). */
    fun setPrivacyParams(params: PrivacyParams?) {
        val current = paramsHolder.params
        if (current == null) {
            println("Solrivia: setPrivacyParams called before init(); pass privacyParams via InitParams instead")
            return
        }
        // copy swaps only privacyParams, so passing null clears them and keeps the key and custom
        // props.
        paramsHolder.params = current.copy(privacyParams = params)
    }

    /** Replaces the custom properties on the stored init params. Ignored before init(). */
    fun setCustomProps(props: Map<String, String>?) {
        val current = paramsHolder.params
        if (current == null) {
            println("Solrivia: setCustomProps called before init(); pass customProps via InitParams instead")
            return
        }
        paramsHolder.params = current.copy(customProps = props)
    }

    /**
     * Read a flag by name. Returns null if the flags service is not exposed
     * or the key is unknown.
     */
    suspend fun getFlag(key: String): String? {
        try {
            awaitInit()
            // Encoding the key as a JSON string gives a valid JS string literal, for example a"b
            // becomes "a\"b".
            val keyJson = defaultJson.encodeToString(String.serializer(), key)
            val source = "(function(){ " +
                "var s = typeof solriviaFlagsService !== 'undefined' ? solriviaFlagsService : null; " +
                "if (!s || typeof s.get !== 'function') return JSON.stringify(null); " +
                "return JSON.stringify(s.get($keyJson)); " +
                "})()"
            // The script always returns JSON text, so "null" decodes to null and "\"on\"" decodes
            // to on; a value that is not a string fails to decode and falls to the Throwable
            // branch.
            return when (val res = javaScriptEngine.evaluateJavaScript(source)) {
                is JavaScriptEngine.EvaluateSuccess -> defaultJson.decodeFromString(
                    String.serializer().nullable,
                    res.result,
                )
                is JavaScriptEngine.EvaluateFailure -> null
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch so the caller's cancellation is
            // not swallowed; this includes cancellation of the deferred by onDestroy.
            throw e
        } catch (e: IllegalStateException) {
            // Covers the not-initialized and failed-init cases, returning null without printing a
            // stack trace.
            return null
        } catch (e: Throwable) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Get a bid token from the JS layer. The params are serialized natively and escaped
     * before being passed to JS. Returns an empty string on failure.
     */
    suspend fun getBidToken(params: BidTokenParams): String {
        try {
            awaitInit()
            // The params go to JS as JSON text inside a template literal, so the JS side receives
            // a string, not an object.
            val paramsJs = escapeForJs(defaultJson.encodeToString(BidTokenParams.serializer(), params))
            // The engine result is returned as is, with no JSON decoding.
            return when (val res = javaScriptEngine.evaluateJavaScript("bidTokenService.get(`$paramsJs`);")) {
                is JavaScriptEngine.EvaluateSuccess -> res.result
                is JavaScriptEngine.EvaluateFailure -> ""
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            return ""
        } catch (e: Throwable) {
            e.printStackTrace()
            return ""
        }
    }

    /** Forwards to JS `adService.sendEvent(name, undefined, null, message, ts, source)`. */
    fun sendEvent(
        eventName: String,
        params: Map<String, Any?>? = null,
        source: LogSource = LogSource.JS,
    ) {
        // Events sent before a successful init are dropped without notice.
        if (!isInitialized) return
        val ts = solriviaNowMs()
        val eventJs = escapeForJs(eventName)
        // Every value is turned into a string with toString, so {"count" to 3, "x" to null}
        // becomes {"count":"3","x":"null"}.
        val jsonEntries = JsonObject(params.orEmpty().mapValues { (_, v) -> JsonPrimitive(v.toString()) })
        // Null or empty params pass the JS literal null instead of an empty object.
        val messageArg = if (jsonEntries.isEmpty()) {
            "null"
        } else {
            "`${escapeForJs(jsonEntries.toString())}`"
        }
        // The timestamp is taken before launching, so it records the call time and not when the
        // main thread runs the script; sendEvent returns at once.
        eventScope.launch {
            try {
                javaScriptEngine.evaluateJavaScript(
                    "adService.sendEvent(`$eventJs`, undefined, null, $messageArg, $ts, `${source.wire}`)",
                )
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Throwable) {
                // logging must never propagate
            }
        }
    }

    /**
     * Suspends until init finishes, and throws if init was never called, failed or was torn down.
     */
    @Throws(IllegalStateException::class)
    suspend fun awaitInit() {
        val deferred = initDeferred ?: throw IllegalStateException("Solrivia SDK not initialized")
        deferred.await()
    }

    fun onDestroy() {
        // Cancelling wakes any coroutine still waiting in awaitInit.
        initDeferred?.cancel()
        initDeferred = null
        // A later init() on this object runs again instead of answering success at once.
        isInitialized = false
        // Errors from closing the engine are ignored so teardown always finishes.
        runCatching { javaScriptEngine.close() }
        // The static instance is cleared only if it still points to this object, so a newer
        // instance is not unset.
        if (instance === this) _instance = null
    }

    companion object {
        val VERSION: String get() = SDK_VERSION

        /**
         * Written by init and cleared by onDestroy; read through instance.
         */
        private var _instance: SolriviaMobileInternal? = null
        val instance: SolriviaMobileInternal? get() = _instance
    }
}
