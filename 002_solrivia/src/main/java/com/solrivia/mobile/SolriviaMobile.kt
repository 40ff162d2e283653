/*
 * Serves as the public entry point of the SDK. On the first initialize it builds the internal
 * object graph and keeps it, and every later call is passed on to that instance. The graph shares
 * one Fetch between log shipping and the JavaScript modules, and one WebViewChannel between the ad
 * dialog and the modules. Callback variants launch on a Main-dispatcher scope with a
 * SupervisorJob, so their callbacks run on the main thread. Before initialize, or after onDestroy,
 * the calls do nothing or return null or an empty string. After onDestroy, the next initialize
 * rebuilds everything.
 */
package com.solrivia.mobile

import android.app.Application
import android.content.Context
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.js.AndroidAppDataService
import com.solrivia.mobile.js.AndroidApplication
import com.solrivia.mobile.js.AndroidDeviceContextService
import com.solrivia.mobile.js.AndroidLocalStorage
import com.solrivia.mobile.js.JSBundleSource
import com.solrivia.mobile.js.JavaScriptModules
import com.solrivia.mobile.js.createJavaScriptEngine
import com.solrivia.mobile.js.logContextFromAppData
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.logger.FetchLogService
import com.solrivia.mobile.logger.LogSource
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * External SDK entry point.
 *
 * Callback variants are dispatched to Dispatchers.Main.
 */
object SolriviaMobile {

    /**
     * Null until the first initialize. onDestroy sets it back to null, which makes the next
     * initialize build a fresh graph.
     */
    private var solriviaMobileInternal: SolriviaMobileInternal? = null

    /**
     * Only prints uncaught exceptions from launched callbacks. Because of the SupervisorJob, one
     * failing callback does not cancel the other pending ones.
     */
    private val crashHandler = CoroutineExceptionHandler { _, exception ->
        exception.printStackTrace()
    }

    /**
     * Replaced by both onDestroy and ensureScope. Volatile makes the new scope visible to readers
     * on other threads.
     */
    @Volatile
    private var scope = newScope()

    @get:JvmStatic
    val VERSION: String
        get() = SolriviaMobileInternal.VERSION

    @JvmStatic
    val isInitialized: Boolean
        get() = solriviaMobileInternal?.isInitialized ?: false

    /**
     * Inject a platform-level SDK plugin, handed to the device data service when
     * the SDK is set up.
     *
     * Must be called before [initialize], or between [onDestroy] and the next
     * [initialize].
     */
    @JvmStatic
    fun setSdkPlugin(sdkPlugin: SdkPlugin) {
        // Read only while initialize builds the device data service. A plugin set while an
        // instance already exists has no effect until after onDestroy and the next initialize.
        InitParamsHolder.sdkPlugin = sdkPlugin
    }

    /**
     * Callback variant for Java / non-suspend callers. Dispatches to Main internally.
     */
    @JvmStatic
    fun initialize(
        context: Context,
        initParams: InitParams,
        callback: (InitResult) -> Unit,
    ) {
        // The scope uses Dispatchers.Main, so both the suspend initialize and the callback start
        // on the main thread.
        ensureScope().launch {
            val result = initialize(context, initParams)
            callback(result)
        }
    }

    @JvmStatic
    suspend fun initialize(context: Context, initParams: InitParams): InitResult {
        (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(
            ForegroundActivityTracker
        )
        // A second initialize reuses the existing graph and only runs init again with the new
        // params.
        val solriviaInternal = solriviaMobileInternal ?: run {
            val appDataService = AndroidAppDataService(
                context = context.applicationContext,
                paramsHolder = InitParamsHolder,
            )

            // The same channel instance goes to both AndroidAdDialog and JavaScriptModules.
            val webViewChannel = DefaultWebViewChannel()
            // One Fetch instance serves both the log transport and the JavaScript modules.
            val fetch = Fetch()
            val logService = FetchLogService(
                transport = FetchLogTransport(fetch = fetch)
            )

            val deviceDataService = AndroidDeviceDataService(
                context = context.applicationContext,
                sdkPlugin = InitParamsHolder.sdkPlugin,
            )

            val javaScriptModules = JavaScriptModules(
                fetch = fetch,
                appDataService = appDataService,
                deviceDataService = DeviceDataServiceModule(deviceDataService),
                adDialog = DefaultAdDialog(
                    AndroidAdDialog(
                        context = context.applicationContext,
                        webViewChannel = webViewChannel,
                    )
                ),
                localStorage = AndroidLocalStorage(context.applicationContext),
                deviceContextService = AndroidDeviceContextService(context.applicationContext),
                application = AndroidApplication(context.applicationContext),
                webViewChannel = webViewChannel,
                storeKit = NoOpStoreKit(),
                adAttributionKit = NoOpAdAttributionKit(),
            )

            // The app cache directory is where JSBundleSource is pointed for the bundle.
            val bundlePath = context.applicationContext.cacheDir.absolutePath
            val bundleSource = JSBundleSource(
                cacheDir = bundlePath,
                appDataService = appDataService,
                logService = logService,
            )

            val jsEngine = createJavaScriptEngine(
                context = context.applicationContext,
                javaScriptModules = javaScriptModules,
                bundleSource = bundleSource,
                logService = logService,
                logContextProvider = logContextFromAppData(appDataService),
            )
            // The instance is stored before init runs at the return below. If init fails, later
            // calls still reach this instance and the next initialize reuses it.
            SolriviaMobileInternal(
                initialization = Initialization(jsEngine),
                paramsHolder = InitParamsHolder,
                javaScriptEngine = jsEngine,
            ).also {
                solriviaMobileInternal = it
            }
        }
        return solriviaInternal.init(initParams)
    }

    /**
     * Callback variant. Dispatches to Main, calls [callback] with the flag value (null if not found).
     */
    @JvmStatic
    fun getFlag(key: String, callback: (String?) -> Unit) {
        ensureScope().launch {
            // Passes null to the callback when the SDK has no instance.
            callback(solriviaMobileInternal?.getFlag(key))
        }
    }

    /**
     * Callback variant for Java / non-suspend callers.
     *
     * @param params bid token request params
     * @param callback invoked on Main with the token, or `""` if SDK not initialized or no token
     */
    @JvmStatic
    fun getBidToken(params: BidTokenParams, callback: (String) -> Unit) {
        ensureScope().launch {
            // Falls back to an empty string when there is no instance or the token is null.
            callback(solriviaMobileInternal?.getBidToken(params) ?: "")
        }
    }

    @JvmStatic
    suspend fun getBidToken(params: BidTokenParams): String {
        return solriviaMobileInternal?.getBidToken(params) ?: ""
    }

    @JvmStatic
    fun setPrivacyParams(params: PrivacyParams?) {
        // Dropped without effect when called before initialize.
        solriviaMobileInternal?.setPrivacyParams(params)
    }

    @JvmStatic
    fun setCustomProps(props: Map<String, String>?) {
        solriviaMobileInternal?.setCustomProps(props)
    }

    @JvmStatic
    @JvmOverloads
    fun sendEvent(eventName: String, params: Map<String, Any?>? = null, source: LogSource = LogSource.JS): Unit? {
        // Returns null when there is no instance, which lets callers tell that no event was sent.
        return solriviaMobileInternal?.sendEvent(eventName, params, source)
    }

    @JvmStatic
    fun onDestroy() {
        // The internal instance is destroyed before the reference is cleared, so its teardown runs
        // exactly once per built graph.
        solriviaMobileInternal?.onDestroy()
        solriviaMobileInternal = null
        // Cancelling cancels any still-pending launched callbacks. A fresh scope is created right
        // away so later callback calls can run.
        scope.cancel()
        scope = newScope()
    }

    @Synchronized
    private fun ensureScope(): CoroutineScope {
        // Recreates the scope only when the current one is no longer active. Synchronized keeps
        // two concurrent callers from each creating a scope.
        if (!scope.isActive) scope = newScope()
        return scope
    }

    private fun newScope() = CoroutineScope(
        Dispatchers.Main + CoroutineName("SolriviaMobile") + SupervisorJob() + crashHandler
    )
}
