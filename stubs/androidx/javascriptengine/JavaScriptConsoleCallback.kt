// Stand-in for androidx.javascriptengine.JavaScriptConsoleCallback: receives the isolate's console.* calls.
package androidx.javascriptengine

fun interface JavaScriptConsoleCallback {
    fun onConsoleMessage(message: ConsoleMessage)

    /**
     * This message carries only a level and text; the androidx message also has source, line,
     * column and trace.
     */
    class ConsoleMessage(val level: Int, val message: String) {
        companion object {
            const val LEVEL_LOG = 1
            const val LEVEL_DEBUG = 2
            const val LEVEL_INFO = 4
            const val LEVEL_ERROR = 8
            const val LEVEL_WARNING = 16
        }
    }
}
