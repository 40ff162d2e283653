package com.solrivia.mobile.rewardedads

import com.solrivia.mobile.AndroidClickManager
import com.solrivia.mobile.AndroidTestModeHelper
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.interstitialads.InterstitialAdBase
import com.solrivia.mobile.js.JavaScriptModules
import com.solrivia.mobile.logger.FetchLogService

/**
 * Android implementation of RewardedAd
 * Extends InterstitialAdBase and adds rewarded ad functionality
 */
class RewardedAd : InterstitialAdBase {

    // Internal storage for callbacks
    private var _onClosed: (() -> Unit)? = null
    // onClosedRewarded calls both callbacks
    // Lateinit because it is assigned in the constructor body after the base constructor runs
    private lateinit var _onClosedRewarded: () -> Unit

    // Override isRewarded to return true
    override val isRewarded: Boolean
        get() = true

    // Override onClosed to store in _onClosed and register the wrapping callback with super
    override var onClosed: (() -> Unit)?
        get() = super.onClosed
        set(value) {
            // super.onClosed always receives the wrapper, so the getter returns the wrapper rather
            // than the assigned value. Assigning null clears only the stored callback; the wrapper
            // stays registered and still delivers onRewarded. This setter must not run before the
            // constructor body assigns _onClosedRewarded, or reading the lateinit property throws.
            _onClosed = value
            // Call super with onClosedRewarded which will call both
            super.onClosed = _onClosedRewarded
        }

    // onRewarded callback
    var onRewarded: (() -> Unit)? = null
        set(value) {
            // Registering the wrapper here means a reward is delivered on close even when onClosed
            // is never assigned.
            field = value
            // Ensure super.onClosed is called with onClosedRewarded
            super.onClosed = _onClosedRewarded
        }

    /**
     * Convenience constructor that creates all dependencies internally
     *
     * @param context The Android context
     */
    constructor(context: android.content.Context) : this(
        context = context,
        appDataService = com.solrivia.mobile.js.AndroidAppDataService(context.applicationContext, com.solrivia.mobile.InitParamsHolder),
        deviceDataService = com.solrivia.mobile.ads.AndroidDeviceDataService(context.applicationContext, com.solrivia.mobile.InitParamsHolder.sdkPlugin),
        webViewChannel = com.solrivia.mobile.js.modules.DefaultWebViewChannel(),
        adViewController = com.solrivia.mobile.js.modules.AdViewController(),
        fetch = com.solrivia.mobile.js.modules.Fetch()
    )

    /**
     * Constructor that creates a FetchLogService on top of the given fetch module.
     */
    private constructor(
        context: android.content.Context,
        appDataService: com.solrivia.mobile.js.modules.AppDataServiceBase,
        deviceDataService: com.solrivia.mobile.ads.DeviceDataService,
        webViewChannel: com.solrivia.mobile.js.modules.DefaultWebViewChannel,
        adViewController: com.solrivia.mobile.js.modules.AdViewController,
        fetch: com.solrivia.mobile.js.modules.Fetch
    ) : this(
        context = context,
        appDataService = appDataService,
        deviceDataService = deviceDataService,
        webViewChannel = webViewChannel,
        adViewController = adViewController,
        fetch = fetch,
        logService = FetchLogService(
            transport = com.solrivia.mobile.ads.FetchLogTransport(fetch)
        )
    )

    /**
     * Full constructor with all dependencies injected
     * @param context The Android context
     * @param appDataService The app data service
     * @param deviceDataService The device data service
     * @param webViewChannel The webview channel
     * @param adViewController The ad view controller
     * @param fetch The fetch module
     * @param logService The log service
     */
    private constructor(
        context: android.content.Context,
        appDataService: com.solrivia.mobile.js.modules.AppDataServiceBase,
        deviceDataService: com.solrivia.mobile.ads.DeviceDataService,
        webViewChannel: com.solrivia.mobile.js.modules.DefaultWebViewChannel,
        adViewController: com.solrivia.mobile.js.modules.AdViewController,
        fetch: com.solrivia.mobile.js.modules.Fetch,
        logService: com.solrivia.mobile.logger.LogService
    ) : super(
        adDialog = AndroidAdDialog(context.applicationContext, webViewChannel),
        adViewController = adViewController,
        deviceDataService = deviceDataService,
        javaScriptEngine = run {
            // Get cache directory path
            val cacheDir = context.applicationContext.cacheDir.absolutePath

            // The JS modules get their own AndroidAdDialog instance; it shares only the
            // application context and webViewChannel with the one passed as adDialog.
            val jsModules = JavaScriptModules(
                fetch = fetch,
                appDataService = appDataService,
                deviceDataService = com.solrivia.mobile.js.modules.DeviceDataServiceModule(deviceDataService),
                adDialog = com.solrivia.mobile.js.modules.DefaultAdDialog(AndroidAdDialog(context.applicationContext, webViewChannel)),
                localStorage = com.solrivia.mobile.js.AndroidLocalStorage(context.applicationContext),
                deviceContextService = com.solrivia.mobile.js.AndroidDeviceContextService(context.applicationContext),
                adViewController = adViewController,
                application = com.solrivia.mobile.js.AndroidApplication(context.applicationContext),
                webViewChannel = webViewChannel,
                storeKit = com.solrivia.mobile.ads.NoOpStoreKit(),
                adAttributionKit = com.solrivia.mobile.ads.NoOpAdAttributionKit()
            )
            // The bundle source and the engine share one logService, built over the same fetch
            // module the JS code uses.
            val jsBundleSource = com.solrivia.mobile.js.JSBundleSource(
                cacheDir = cacheDir,
                appDataService = appDataService,
                logService = logService
            )

            // Create and return the engine
            com.solrivia.mobile.js.createJavaScriptEngine(
                context = context.applicationContext,
                javaScriptModules = jsModules,
                bundleSource = jsBundleSource,
                logService = logService,
                logContextProvider = com.solrivia.mobile.js.logContextFromAppData(appDataService)
            )
        },
        testModeHelper = AndroidTestModeHelper(),
        clickManager = AndroidClickManager(context.applicationContext)
    ) {
        // Both callbacks are read when the lambda runs, not when it is built, so later assignments
        // to onRewarded or onClosed take effect without re-registering. onRewarded always fires
        // before the stored onClosed, and either may be null and is then skipped.
        _onClosedRewarded = {
            onRewarded?.invoke()
            _onClosed?.invoke()
        }
    }
}
