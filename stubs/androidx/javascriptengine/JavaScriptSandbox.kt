// Stand-in for androidx.javascriptengine (Google's Maven is not reachable here): the sandbox hands
// each isolate to Rhino, one scope on its own thread.
package androidx.javascriptengine

import android.content.Context
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CopyOnWriteArrayList

class JavaScriptSandbox private constructor() : AutoCloseable {
    private val isolates = CopyOnWriteArrayList<JavaScriptIsolate>()

    fun createIsolate(): JavaScriptIsolate = JavaScriptIsolate().also { isolates.add(it) }

    /** Closes every isolate this sandbox made. */
    override fun close() {
        isolates.forEach { it.close() }
        isolates.clear()
    }

    companion object {
        @JvmStatic
        fun createConnectedInstanceAsync(context: Context): ListenableFuture<JavaScriptSandbox> =
            Futures.immediateFuture(JavaScriptSandbox())
    }
}
