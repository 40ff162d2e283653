package com.solrivia.mobile.js

/**
 * A [JavaScriptEngine] that executes nothing.
 *
 * Every evaluation reports success with an empty JSON object.
 */
internal class UnsupportedJavaScriptEngine : JavaScriptEngine {
    override fun close() {
        // No-op: there is no underlying engine to release.
    }

    /**
     * The script is never run; every call reports success with "{}", so callers never take an
     * error path.
     */
    override suspend fun evaluateJavaScript(script: String): JavaScriptEngine.EvaluateResult =
        JavaScriptEngine.EvaluateSuccess("{}")
}
