// Stand-in for androidx.javascriptengine.JavaScriptIsolate: one Rhino scope on its own thread.
// A string result gives that string, a Promise is awaited while later evaluations keep running,
// any other type gives "", and a thrown JS error gives EvaluationFailedException.
package androidx.javascriptengine

import androidx.core.util.Consumer
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Executors
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativePromise
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

class JavaScriptIsolate internal constructor() : AutoCloseable {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "JavaScriptIsolate").apply { isDaemon = true } }
    private val pending = mutableSetOf<SettableFuture<String>>()
    private var consoleCallback: JavaScriptConsoleCallback? = null
    private val scope: ScriptableObject = onThread { cx ->
        cx.initStandardObjects().also { scope ->
            val console = cx.newObject(scope)
            // Only these five console methods exist here, unlike the V8 console in androidx, which
            // also has methods such as console.assert and console.trace.
            listOf(
                "log" to JavaScriptConsoleCallback.ConsoleMessage.LEVEL_LOG,
                "debug" to JavaScriptConsoleCallback.ConsoleMessage.LEVEL_DEBUG,
                "info" to JavaScriptConsoleCallback.ConsoleMessage.LEVEL_INFO,
                "warn" to JavaScriptConsoleCallback.ConsoleMessage.LEVEL_WARNING,
                "error" to JavaScriptConsoleCallback.ConsoleMessage.LEVEL_ERROR,
            ).forEach { (name, level) ->
                ScriptableObject.putProperty(console, name, function { args ->
                    val text = args.joinToString(" ") { Context.toString(it) }
                    consoleCallback?.onConsoleMessage(JavaScriptConsoleCallback.ConsoleMessage(level, text))
                })
            }
            ScriptableObject.putProperty(scope, "console", console)
        }
    }.get()

    @Volatile
    private var closed = false

    fun evaluateJavaScriptAsync(code: String): ListenableFuture<String> {
        check(!closed) { "isolate closed" }
        val future = SettableFuture.create<String>()
        executor.execute {
            enter { cx ->
                try {
                    when (val result = cx.evaluateString(scope, code, "isolate", 1, null)) {
                        is CharSequence -> future.set(result.toString())
                        is NativePromise -> await(result, future)
                        else -> future.set("")
                    }
                } catch (e: RhinoException) {
                    future.setException(EvaluationFailedException(e.details()))
                } catch (e: Throwable) {
                    future.setException(EvaluationFailedException(e.toString()))
                }
                cx.processMicrotasks()
            }
        }
        return future
    }

    // The future completes when the promise settles, during a later microtask pass.
    private fun await(promise: NativePromise, future: SettableFuture<String>) {
        pending.add(future)
        val onResolved = function { args ->
            pending.remove(future)
            future.set((args.firstOrNull() as? CharSequence)?.toString() ?: "")
        }
        val onRejected = function { args ->
            pending.remove(future)
            future.setException(EvaluationFailedException(args.firstOrNull()?.let { Context.toString(it) }))
        }
        ScriptableObject.callMethod(promise, "then", arrayOf(onResolved, onRejected))
    }

    private fun function(body: (Array<Any?>) -> Unit) = object : BaseFunction() {
        override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any? {
            body(args)
            return Context.getUndefinedValue()
        }
    }

    private fun <T> enter(block: (Context) -> T): T {
        val cx = Context.enter()
        return try {
            cx.languageVersion = Context.VERSION_ES6
            cx.isInterpretedMode = true
            block(cx)
        } finally {
            Context.exit()
        }
    }

    private fun <T> onThread(block: (Context) -> T) = executor.submit<T> { enter(block) }

    fun setConsoleCallback(callback: JavaScriptConsoleCallback) {
        consoleCallback = callback
    }

    /** Termination is reported only by a real sandbox process; this one never dies on its own. */
    fun addOnTerminatedCallback(callback: Consumer<TerminationInfo>) {}

    /** Pending evaluations fail with [IsolateTerminatedException]. */
    override fun close() {
        if (closed) return
        closed = true
        // Evaluations already queued run and finish normally ahead of this task, and only promises
        // still awaited fail here, whereas androidx fails every pending evaluation with
        // IsolateTerminatedException.
        executor.execute {
            pending.forEach { it.setException(IsolateTerminatedException()) }
            pending.clear()
        }
        executor.shutdown()
    }
}
