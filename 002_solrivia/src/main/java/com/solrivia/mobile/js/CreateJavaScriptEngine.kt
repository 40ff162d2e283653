package com.solrivia.mobile.js

import android.content.Context
import android.os.Build
import android.webkit.WebView

import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService

/**
 * Creates the best available [JavaScriptEngine] for the current device.
 *
 * Returns [AndroidJavaScriptEngine] on API 26+ when [WebView] exposes
 * `getCurrentWebViewPackage` and the implementation class can be loaded.
 * Falls back to [UnsupportedJavaScriptEngine] otherwise.
 *
 * @param context Application or activity context.
 * @param javaScriptModules Modules passed to the engine.
 * @param bundleSource Location of the JS bundle to load.
 * @param logService Destination for engine logs.
 * @param logContextProvider Lambda providing the [LogContext] for log entries.
 */
fun createJavaScriptEngine(
    context: Context,
    javaScriptModules: JavaScriptModules,
    bundleSource: JSBundleSource,
    logService: LogService,
    logContextProvider: () -> LogContext = { LogContext() },
): JavaScriptEngine = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    // Catches Throwable, not just Exception, so class loading and linkage errors also fall back
    // instead of crashing.
    try {
        // throws if the method is missing
        WebView::class.java.getMethod("getCurrentWebViewPackage")

        Class.forName("com.solrivia.mobile.js.AndroidJavaScriptEngine")
        AndroidJavaScriptEngine(context, javaScriptModules, bundleSource, logService, logContextProvider)
    } catch (_: Throwable) {
        UnsupportedJavaScriptEngine()
    }
} else {
    // Below API 26 the WebView-backed engine is never attempted.
    UnsupportedJavaScriptEngine()
}
