/*
 * Assembles InterstitialAdBase from Android implementations through a chain of three constructors.
 * The public constructor builds the app and device data services, the web-view channel, the ad
 * view controller and the fetch module. The next constructor adds a log service that sends its
 * logs through that same fetch. The last constructor creates the ad dialog and the JavaScript
 * engine. The channel, controller, fetch, app data service and log service are each handed to
 * several consumers, so native code and script modules work on the same instances.
 */
package com.solrivia.mobile.interstitialads

import android.content.Context
import com.solrivia.mobile.AndroidClickManager
import com.solrivia.mobile.AndroidTestModeHelper
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.js.AndroidAppDataService
import com.solrivia.mobile.js.AndroidApplication
import com.solrivia.mobile.js.AndroidDeviceContextService
import com.solrivia.mobile.js.AndroidLocalStorage
import com.solrivia.mobile.js.JSBundleSource
import com.solrivia.mobile.js.JavaScriptModules
import com.solrivia.mobile.js.createJavaScriptEngine
import com.solrivia.mobile.js.logContextFromAppData
import com.solrivia.mobile.js.modules.AppDataServiceBase
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.logger.FetchLogService
import com.solrivia.mobile.logger.LogService

/**
 * Android entry point for interstitial ads. Wires the Android services, the [AndroidAdDialog] and the
 * JavaScript modules into [InterstitialAdBase].
 */
class InterstitialAd : InterstitialAdBase {

    /**
     * Every service receives context.applicationContext rather than the given context, so none of
     * them keeps a reference to the context object passed in.
     */
    constructor(context: Context) : this(
        context = context,
        appDataService = AndroidAppDataService(context.applicationContext, InitParamsHolder),
        deviceDataService = AndroidDeviceDataService(
            context = context.applicationContext,
            sdkPlugin = InitParamsHolder.sdkPlugin,
        ),
        webViewChannel = DefaultWebViewChannel(),
        adViewController = AdViewController(),
        fetch = Fetch(),
    )

    /**
     * This intermediate constructor lets the Fetch built above also serve as the log transport,
     * because a delegating call cannot refer to an object that is created inside its own argument
     * list.
     */
    private constructor(
        context: Context,
        appDataService: AppDataServiceBase,
        deviceDataService: DeviceDataService,
        webViewChannel: DefaultWebViewChannel,
        adViewController: AdViewController,
        fetch: Fetch,
    ) : this(
        context = context,
        appDataService = appDataService,
        deviceDataService = deviceDataService,
        webViewChannel = webViewChannel,
        adViewController = adViewController,
        fetch = fetch,
        logService = FetchLogService(FetchLogTransport(fetch)),
    )

    /**
     * The ad dialog given to the base class and the one wrapped for the JavaScript modules are two
     * separate AndroidAdDialog instances, built from the same context and web-view channel.
     */
    private constructor(
        context: Context,
        appDataService: AppDataServiceBase,
        deviceDataService: DeviceDataService,
        webViewChannel: DefaultWebViewChannel,
        adViewController: AdViewController,
        fetch: Fetch,
        logService: LogService,
    ) : super(
        adDialog = AndroidAdDialog(context.applicationContext, webViewChannel),
        adViewController = adViewController,
        deviceDataService = deviceDataService,
        javaScriptEngine = run {
            // The module wraps the same deviceDataService instance that is also passed to the base
            // class.
            val deviceDataServiceModule = DeviceDataServiceModule(deviceDataService)
            val adDialogModule = DefaultAdDialog(
                adDialog = AndroidAdDialog(context.applicationContext, webViewChannel),
            )

            val localStorage = AndroidLocalStorage(context.applicationContext)
            val deviceContextService = AndroidDeviceContextService(context.applicationContext)
            val application = AndroidApplication(context.applicationContext)
            val storeKit = NoOpStoreKit()
            val adAttributionKit = NoOpAdAttributionKit()

            // Fetch, appDataService, adViewController and webViewChannel here are the same objects
            // used by the log transport, the bundle source and the base class.
            val javaScriptModules = JavaScriptModules(
                fetch = fetch,
                appDataService = appDataService,
                deviceDataService = deviceDataServiceModule,
                adDialog = adDialogModule,
                localStorage = localStorage,
                deviceContextService = deviceContextService,
                adViewController = adViewController,
                application = application,
                webViewChannel = webViewChannel,
                storeKit = storeKit,
                adAttributionKit = adAttributionKit,
            )

            // The script bundle source is given the path of the app's cache directory, together
            // with the same app data and log services that the engine uses.
            val jsBundleSource = JSBundleSource(
                cacheDir = context.applicationContext.cacheDir.absolutePath,
                appDataService = appDataService,
                logService = logService,
            )

            // The value of this call ends the run block, so it becomes the base class's
            // javaScriptEngine. The engine's log context is taken from the same appDataService.
            createJavaScriptEngine(
                context = context.applicationContext,
                javaScriptModules = javaScriptModules,
                bundleSource = jsBundleSource,
                logService = logService,
                logContextProvider = logContextFromAppData(appDataService),
            )
        },
        testModeHelper = AndroidTestModeHelper(),
        clickManager = AndroidClickManager(context.applicationContext),
    )
}
