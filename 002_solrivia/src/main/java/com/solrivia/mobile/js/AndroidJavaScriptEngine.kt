/*
 * Runs a JavaScript bundle inside an androidx.javascriptengine isolate, with each engine
 * instance's isolate work dispatched onto its own single-thread executor. start() makes concurrent
 * callers share one Deferred that runs bootstrap(). bootstrap() connects the process-wide sandbox
 * under a shared mutex, creates an isolate, evaluates a downloaded, cached or asset bundle, and
 * publishes the isolate only after the bundle reports loaded. evaluateJavaScript sorts each
 * attempt into an Attempt result: a dead or missing isolate gets one restart and retry, and other
 * failures close the isolate. The sandbox is shared by all instances and is dropped through
 * discardSandboxIfSame, never by close().
 */
package com.solrivia.mobile.js

import android.content.Context
import android.util.Log
import androidx.javascriptengine.EvaluationFailedException
import androidx.javascriptengine.EvaluationResultSizeLimitExceededException
import androidx.javascriptengine.JavaScriptConsoleCallback
import androidx.javascriptengine.JavaScriptException
import androidx.javascriptengine.JavaScriptIsolate
import androidx.javascriptengine.JavaScriptSandbox
import com.solrivia.mobile.IS_DEBUG
import com.solrivia.mobile.js.JavaScriptEngine.*
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AndroidJavaScriptEngine(
    private val context: Context,
    javaScriptModules: JavaScriptModules,
    jsBundleSource: JSBundleSource,
    private val logService: LogService,
    logContextProvider: () -> LogContext = { LogContext() }
) : JavaScriptEngineBase(
    javaScriptModules,
    jsBundleSource,
    logService,
    logContextProvider
) {
    // State shared by every engine instance: one sandbox connection per process, with sandboxMutex
    // guarding its creation and discard so two engines neither connect twice nor close a sandbox
    // the other has just made.
    companion object {
        const val THREAD_NAME_PREFIX = "SolriviaJsEngine"
        private val engineIdCounter = AtomicInteger(0)
        private val sandboxMutex = Mutex()

        @Volatile
        private var jsSandbox: JavaScriptSandbox? = null
    }

    // Unique per instance and counting from 1, so the second engine created runs on a thread named
    // "SolriviaJsEngine-2".
    private val engineId = engineIdCounter.incrementAndGet()

    private val isClosed = AtomicBoolean(false)

    // The coroutines this class launches or starts with async (start, evaluateOnce, termination
    // callbacks) run on this one thread, so their isolate calls do not overlap.
    private val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "$THREAD_NAME_PREFIX-$engineId")
    }

    private val singleThreadDispatcher = singleThreadExecutor.asCoroutineDispatcher()

    // SupervisorJob keeps one failed child from cancelling the rest; close() cancels the whole
    // scope, which ends any pending start or evaluation.
    val singleThreadScope = CoroutineScope(
        singleThreadDispatcher + CoroutineName("$THREAD_NAME_PREFIX-$engineId") + SupervisorJob()
    )

    private val startLock = Any()

    // Non-null while a bootstrap is in flight; it is read and written under startLock.
    private var startDeferred: Deferred<Unit>? = null

    // A non-null value means the bundle has loaded; bootstrap() sets it last, after a successful
    // status check.
    @Volatile
    private var jsIsolate: JavaScriptIsolate? = null

    // The sandbox the current isolate was created in, passed to discardSandboxIfSame so a restart
    // closes that one and not a newer one.
    @Volatile
    private var currentSandbox: JavaScriptSandbox? = null

    // Throws if either asset is missing or if info.json does not decode into JSBundleSource.Info.
    private fun getBundleFromAssets(): Pair<String, JSBundleSource.Info> {
        val script = context.assets.open("bundle.js")
            .bufferedReader()
            .use { it.readText() }
        val infoRaw = context.assets.open("info.json")
            .bufferedReader()
            .use { it.readText() }
        val info = defaultJson.decodeFromString(JSBundleSource.Info.serializer(), infoRaw)
        return Pair(script, info)
    }

    override suspend fun mainScriptFallback(): Pair<String, JSBundleSource.Info> {
        // A cached bundle wins; the bundle shipped in the APK assets is the last resort.
        return getBundleFromCache() ?: getBundleFromAssets()
    }

    override fun isStarted(): Boolean = jsIsolate != null

    // Returns normally even when bootstrap fails, because those errors are logged and swallowed,
    // so callers must check jsIsolate afterwards.
    override suspend fun start() {
        if (isClosed.get()) return
        if (jsIsolate != null) return

        // Возьмём существующий Deferred либо создадим новый — под lock, без гонок с bootstrap()
        // В конце finally очищаем startDeferred
        val deferred = synchronized(startLock) {
            // Later callers reuse the running Deferred instead of starting a second bootstrap.
            startDeferred ?: singleThreadScope.async {
                try {
                    // Inside the try, so an engine already started still clears startDeferred.
                    if (jsIsolate != null) return@async
                    bootstrap()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // Any bootstrap failure, including the error() calls for an unloaded bundle,
                    // ends here, so the Deferred completes normally and waiters see jsIsolate
                    // still null.
                    e.printStackTrace()
                    logCritical("engine-android-bundle-not-loaded", e.message)
                } finally {
                    synchronized(startLock) {
                        startDeferred = null
                    }
                }
            }.also { startDeferred = it }
        }
        // If this caller is cancelled, the shared bootstrap keeps running for the other waiters.
        try {
            deferred.await()
        } catch (e: CancellationException) {
            // отмену ожидания не прокидываем — просто выходим
        }
    }

    private suspend fun bootstrap() {
        // The sandbox is connected lazily and once, then reused until discardSandboxIfSame clears
        // it.
        sandboxMutex.withLock {
            if (jsSandbox == null) {
                jsSandbox =
                    JavaScriptSandbox.createConnectedInstanceAsync(context).await()
            }
        }

        // Yields null when no sandbox is connected; every later step uses safe calls on the
        // isolate, so a null isolate turns into a null status.
        fun createIsolate(): JavaScriptIsolate? {
            val sandbox = jsSandbox
            val isolate = sandbox?.createIsolate()
            // When the isolate dies, the cleanup is posted to the engine thread, and the sandbox
            // that made it is closed unless another engine has already replaced it.
            isolate?.addOnTerminatedCallback {
                singleThreadScope.launch {
                    // Only this isolate is closed, never a newer one a restart has made.
                    if (jsIsolate === isolate) closeIsolate()
                    discardSandboxIfSame(sandbox)
                }
            }
            isolate?.setConsoleCallback {
                when (it.level) {
                    JavaScriptConsoleCallback.ConsoleMessage.LEVEL_LOG -> Log.v("Solrivia:JS", "console.log: ${it.message}")
                    JavaScriptConsoleCallback.ConsoleMessage.LEVEL_DEBUG -> {
                        // Inside this branch the level is LEVEL_DEBUG, so debug messages are
                        // logged only when IS_DEBUG is set.
                        if (IS_DEBUG || it.level != JavaScriptConsoleCallback.ConsoleMessage.LEVEL_DEBUG) Log.d(
                            "Solrivia:JS",
                            "console.debug: ${it.message}"
                        )
                    }

                    JavaScriptConsoleCallback.ConsoleMessage.LEVEL_ERROR -> {
                        Log.e("Solrivia:JS", "console.error: ${it.message}")
                    }

                    JavaScriptConsoleCallback.ConsoleMessage.LEVEL_WARNING -> {
                        Log.w("Solrivia:JS", "console.warn: ${it.message}")
                    }

                    JavaScriptConsoleCallback.ConsoleMessage.LEVEL_INFO -> {
                        Log.i("Solrivia:JS", "console.info: ${it.message}")
                    }

                    else -> {
                        Log.v("Solrivia:JS", "console: ${it.message}")
                    }
                }
            }
            return isolate
        }

        var isolate = createIsolate()

        // Evaluates the bundle, then reads the global status value it sets and passes it to
        // getBundleStatus to decide whether loading worked.
        suspend fun execMainScript(mainScript: String): Status? {
            val resMain = isolate?.evaluateJavaScriptAsync(mainScript)?.await()
            println("Solrivia: JS: load bundle $resMain")
            val resStatus = isolate?.evaluateJavaScriptAsync("status")?.await()
            return getBundleStatus(resStatus)
        }

        if (!localBundle) {
            // The version of the cached or asset bundle, or "0" when it has none, is passed to
            // loadMainScript; a null result raises an error that start() logs.
            val currentInfo = mainScriptFallback().second
            val version = currentInfo.version ?: "0"
            val (mainScript, info) = loadMainScript(version) ?: error("js bundle not loaded")
            // A script that throws is treated as one that did not load, so the fallback runs.
            val status = try { execMainScript(mainScript) } catch (e: EvaluationFailedException) { null }
            // Only a bundle that reports loaded is cached and published, and the isolate becomes
            // visible only after readBridgeMessages has run.
            if (status?.loaded == true) {
                saveBundleToCache(mainScript, info)
                readBridgeMessages()
                currentSandbox = jsSandbox
                jsIsolate = isolate
                return
            }
            isolate?.close()
            // A fresh isolate, so nothing left by the failed bundle affects the fallback run.
            isolate = createIsolate()
            val fallbackScript = mainScriptFallback().first
            // Unlike the first run, this is not wrapped in try, so an EvaluationFailedException
            // here reaches start()'s catch.
            val retryStatus = execMainScript(fallbackScript)
            if (retryStatus?.loaded != true) {
                logCritical("engine-android-bundle-not-loaded", retryStatus.toString())
                isolate?.close()
                error("js bundle not loaded")
            }
            readBridgeMessages()
            currentSandbox = jsSandbox
            jsIsolate = isolate
        } else {
            // With localBundle set, only the asset bundle is used, with no download, cache or
            // fallback.
            val mainScript = getBundleFromAssets().first
            val status = execMainScript(mainScript)
            if (status?.loaded != true) {
                isolate?.close()
                error("js bundle not loaded")
            }
            readBridgeMessages()
            currentSandbox = jsSandbox
            jsIsolate = isolate
        }
    }

    // The kind of result one evaluation gives, which decides whether the caller gets a result, an
    // error, or a restart.
    private sealed interface Attempt {
        data class Ok(val result: String) : Attempt

        /** JavaScriptException — песочница умерла, надо грохнуть и пересоздать. */
        data class Dead(val message: String?) : Attempt

        /** Isolate уже закрыт / ещё не создан — надо перезапустить движок. */
        object Gone : Attempt

        /** Прочие ошибки */
        data class Failed(val message: String?) : Attempt
    }

    /** Ровно одна попытка выполнить скрипт в уже существующем isolate. */
    private suspend fun evaluateOnce(script: String): Attempt =
        singleThreadScope.async {
            // Gone when the engine never started or a failure or termination has already closed
            // the isolate.
            val isolate = jsIsolate ?: return@async Attempt.Gone
            try {
                Attempt.Ok(isolate.evaluateJavaScriptAsync(script).await())
            } catch (e: CancellationException) {
                throw e
            } catch (e: EvaluationFailedException) {
                // JS-исключение / резалт слишком большой — isolate ЕЩЁ ЖИВ
                Attempt.Failed(e.message)
            } catch (e: EvaluationResultSizeLimitExceededException) {
                Attempt.Failed(e.message)
            } catch (e: JavaScriptException) {
                // прочие JavaScriptException — isolate почти наверняка мёртв
                Attempt.Dead(e.message)
            } catch (e: Throwable) {
                Attempt.Failed(e.message)
            }
        }.await()

    /** Закрывает и обнуляет jsIsolate. */
    internal fun closeIsolate() {
        jsIsolate?.close()
        jsIsolate = null
    }

    /** Закрывает общую песочницу, только если она ещё та, которую мы использовали (не гоним на свежую). */
    internal suspend fun discardSandboxIfSame(dead: JavaScriptSandbox?) {
        // Comparing under the mutex means a sandbox already replaced by another engine is left
        // alone; a null argument does nothing, and a failing close still clears the field.
        sandboxMutex.withLock {
            if (dead != null && jsSandbox == dead) {
                runCatching { jsSandbox?.close() }
                jsSandbox = null
            }
        }
    }

    override suspend fun evaluateJavaScript(script: String): EvaluateResult {
        if (isClosed.get()) return EvaluateFailure("engine closed")
        // A closed or never-started isolate is rebuilt here before evaluating.
        if (jsIsolate == null) start()
        if (jsIsolate == null) return EvaluateFailure("engine not started")

        return try {
            when (val first = evaluateOnce(script)) {
                is Attempt.Ok -> EvaluateSuccess(first.result)
                is Attempt.Failed -> {
                    logCritical("engine-android-evaluate-failed", first.message)
                    // The isolate is closed even though it survives such errors, so the next call
                    // rebuilds the engine through start().
                    closeIsolate()
                    EvaluateFailure(first.message ?: "Exception")
                }

                is Attempt.Dead, Attempt.Gone -> restartAndRetry(script)
            }
        } catch (e: CancellationException) {
            // Reached when close() cancels the engine scope while the script is pending.
            EvaluateFailure("engine closed")
        }
    }

    /** Перезапуск после Dead/Gone и одна повторная попытка. */
    private suspend fun restartAndRetry(script: String): EvaluateResult {
        // Закрываем isolate и песочницу, в которой он жил
        closeIsolate()
        // currentSandbox still names the sandbox the dead isolate lived in, since bootstrap() has
        // not yet replaced it.
        discardSandboxIfSame(currentSandbox)

        start()
        if (jsIsolate == null) return EvaluateFailure("engine not started")

        // There is at most one retry: a second Dead or Failed closes the isolate and returns an
        // error, so the engine does not loop.
        return when (val retry = evaluateOnce(script)) {
            is Attempt.Ok -> EvaluateSuccess(retry.result)
            Attempt.Gone -> EvaluateFailure("engine not started")
            is Attempt.Failed -> {
                logCritical("engine-android-evaluate-failed", retry.message)
                closeIsolate()
                EvaluateFailure(retry.message ?: "Exception")
            }

            is Attempt.Dead -> {
                logCritical("engine-android-terminated", retry.message)
                closeIsolate()
                discardSandboxIfSame(currentSandbox)
                EvaluateFailure(retry.message ?: "SandboxDeadException")
            }
        }
    }

    override fun close() {
        // compareAndSet makes close idempotent and safe to call from several threads at once.
        if (!isClosed.compareAndSet(false, true)) return
        try {
            runCatching { super.close() }.onFailure { it.printStackTrace() }
            // Cancelling the scope before closing the isolate stops pending evaluations and
            // bootstraps from publishing a new isolate after this.
            runCatching { singleThreadScope.cancel("engine closed") }.onFailure { it.printStackTrace() }
            runCatching { jsIsolate?.close() }.onFailure { it.printStackTrace() }
            jsIsolate = null
            // общую jsSandbox не закрываем — она одна на все экземпляры движка
        } finally {
            // Shutting the executor down in finally stops the engine thread even if an earlier
            // step fails.
            runCatching { singleThreadExecutor.shutdownNow() }.onFailure { it.printStackTrace() }
        }
    }
}
