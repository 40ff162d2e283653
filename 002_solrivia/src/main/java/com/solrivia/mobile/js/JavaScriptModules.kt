/*
 * Routes calls from JavaScript, named by a method string, to native modules and sends each result
 * back through the onPayload callback. callMethod matches the name and hands props and onPayload
 * to the matching module. The storeKit and adAttributionKit calls instead go through bridgeCall.
 * It decodes the "parameters" object inside props and runs the action on the main dispatcher. It
 * then replies "{}" on success or an error JSON on failure. Unknown names get an error payload.
 * close shuts modules down one at a time, each in its own runCatching, so one failure does not
 * stop the others.
 */
package com.solrivia.mobile.js

import com.solrivia.mobile.ads.scene.BidExtAak
import com.solrivia.mobile.ads.scene.BidExtSkadn
import com.solrivia.mobile.js.modules.AdAttributionKit
import com.solrivia.mobile.js.modules.AdDialogModule
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.AppDataService
import com.solrivia.mobile.js.modules.Application
import com.solrivia.mobile.js.modules.ClosableModule
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceContextService
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.js.modules.InAppMemoryCache
import com.solrivia.mobile.js.modules.InAppMemoryCacheCommon
import com.solrivia.mobile.js.modules.LocalStorage
import com.solrivia.mobile.js.modules.SetTimeout
import com.solrivia.mobile.js.modules.StoreKit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Holds one instance of each module for the bridge. setTimeout, fetch and inAppMemoryCache have
 * defaults, and adViewController may be null, in which case its methods are skipped.
 */
class JavaScriptModules(
    private val setTimeout: SetTimeout = SetTimeout(),
    private val fetch: Fetch = Fetch(),
    private val inAppMemoryCache: InAppMemoryCache = InAppMemoryCacheCommon,
    private val appDataService: AppDataService,
    private val deviceDataService: DeviceDataServiceModule,
    private val adDialog: AdDialogModule,
    private val localStorage: LocalStorage,
    private val deviceContextService: DeviceContextService,
    private val adViewController: AdViewController? = null,
    private val application: Application,
    private val webViewChannel: DefaultWebViewChannel,
    private val storeKit: StoreKit,
    private val adAttributionKit: AdAttributionKit
) {
    /**
     * Omits setTimeout and inAppMemoryCache, so each instance gets a new SetTimeout and the shared
     * InAppMemoryCacheCommon default.
     */
    constructor(
        fetch: Fetch,
        appDataService: AppDataService,
        deviceDataService: DeviceDataServiceModule,
        adDialog: AdDialogModule,
        localStorage: LocalStorage,
        deviceContextService: DeviceContextService,
        adViewController: AdViewController? = null,
        application: Application,
        webViewChannel: DefaultWebViewChannel,
        storeKit: StoreKit,
        adAttributionKit: AdAttributionKit,
    ) : this(
        setTimeout = SetTimeout(),
        fetch = fetch,
        appDataService = appDataService,
        deviceDataService = deviceDataService,
        adDialog = adDialog,
        localStorage = localStorage,
        deviceContextService = deviceContextService,
        adViewController = adViewController,
        application = application,
        webViewChannel = webViewChannel,
        storeKit = storeKit,
        adAttributionKit = adAttributionKit
    )

    /**
     * Passes adViewController as null, so "adViewController.*" calls made through this instance
     * return null without touching any controller.
     */
    constructor(
        fetch: Fetch,
        appDataService: AppDataService,
        deviceDataService: DeviceDataServiceModule,
        adDialog: AdDialogModule,
        localStorage: LocalStorage,
        deviceContextService: DeviceContextService,
        application: Application,
        webViewChannel: DefaultWebViewChannel,
        storeKit: StoreKit,
        adAttributionKit: AdAttributionKit,
    ) : this(
        fetch = fetch,
        appDataService = appDataService,
        deviceDataService = deviceDataService,
        adDialog = adDialog,
        localStorage = localStorage,
        deviceContextService = deviceContextService,
        adViewController = null,
        application = application,
        webViewChannel = webViewChannel,
        storeKit = storeKit,
        adAttributionKit = adAttributionKit
    )

    // Decodes the "parameters" field of props; fails when it is missing or null.
    private inline fun <reified T> decodeParams(props: JsonElement?): T {
        // A non-null props that is not a JSON object makes jsonObject throw. A missing props or a
        // missing "parameters" key leaves params null.
        val params = props?.jsonObject?.get("parameters")
        val result = params?.let {
            // Decodes as nullable T so that a JSON null in "parameters" becomes null and reaches
            // the throw below. A shape that does not fit T makes decoding throw.
            defaultJson.decodeFromJsonElement<T?>(it)
        }
        // This is called only inside bridgeCall actions, so this exception and any decoding
        // failure end up as an error payload rather than escaping callMethod.
        return result ?: throw IllegalArgumentException("params is empty or invalid")
    }

    /**
     * Returns whatever the chosen module call returns. That is Unit for bridgeCall and the else
     * branch, and null for adViewController calls when no controller was given.
     */
    suspend fun callMethod(
        method: String?,
        props: JsonElement?,
        onPayload: suspend (String?) -> Unit,
        evaluateJavaScript: suspend (String) -> Unit
    ): Any? {
        // Matching is on the exact string, so a null method or different casing falls through to
        // the else branch.
        return when (method) {
            // AdDialogModule
            "adDialog.switchScene" -> adDialog.switchScene(props, onPayload)
            "adDialog.dismiss" -> adDialog.dismiss(onPayload)
            "adDialog.load" -> adDialog.load(props, onPayload, evaluateJavaScript)
            "adDialog.show" -> adDialog.show(props, onPayload, evaluateJavaScript)

            // Application
            "application.openUrl" -> application.openUrl(props, onPayload)
            // LocalStorage
            "localStorage.setItem" -> localStorage.setItem(props, onPayload)
            "localStorage.getItem" -> localStorage.getItem(props, onPayload)
            // WebViewChannel
            "webViewChannel.subscribe" -> webViewChannel.subscribe(onPayload, evaluateJavaScript)
            "webViewChannel.sendCommand" -> webViewChannel.sendCommand(props, onPayload)
            // AppDataService
            "appDataService.getAppData" -> appDataService.getAppData(onPayload)
            // DeviceContextService
            "deviceContextService.getDeviceContext" -> deviceContextService.getDeviceContext(onPayload)
            // DeviceDataServiceModule
            "deviceDataService.getDeviceData" -> deviceDataService.getDeviceData(onPayload)
            // InAppMemoryCache
            "inAppMemoryCache.getItem" -> inAppMemoryCache.getItem(props, onPayload)
            "inAppMemoryCache.setItem" -> inAppMemoryCache.setItem(props, onPayload)
            // AdViewController
            "adViewController.switchScene" -> adViewController?.switchScene(props, onPayload)
            "adViewController.dismiss" -> adViewController?.dismiss(onPayload)
            "storeKit.showProductPage" -> bridgeCall(onPayload) {
                // Decoding sits inside the action so that bad parameters are reported to
                // JavaScript through onPayload instead of being thrown to the caller.
                storeKit.showProductPage(decodeParams<BidExtSkadn>(props))
            }
            "storeKit.trackImpression" -> bridgeCall(onPayload) {
                storeKit.trackImpression(decodeParams<BidExtSkadn>(props))
            }
            "storeKit.dismissProductPage" -> bridgeCall(onPayload) {
                storeKit.dismissProductPage()
            }
            "storeKit.showOverlay" -> bridgeCall(onPayload) {
                storeKit.showOverlay(decodeParams<BidExtSkadn>(props))
            }
            "storeKit.dismissOverlay" -> bridgeCall(onPayload) {
                storeKit.dismissOverlay()
            }
            "adAttributionKit.beginView" -> bridgeCall(onPayload) {
                adAttributionKit.beginView(decodeParams<BidExtAak>(props))
            }
            "adAttributionKit.endView" -> bridgeCall(onPayload) {
                adAttributionKit.endView()
            }
            "adAttributionKit.handleTap" -> bridgeCall(onPayload) {
                adAttributionKit.handleTap(decodeParams<BidExtAak>(props))
            }
            // Timeout
            "setTimeout" -> setTimeout.setTimeout(props, onPayload)
            // Fetch
            "fetch" -> fetch.fetch(props, onPayload)
            else -> {
                // The method name is placed into the text as is, and a null name prints as "null".
                // For example, "foo" yields { error: `method 'foo' is not found` }.
                withContext(Dispatchers.Main.immediate) {
                    onPayload.invoke(
                        """{ error: `method '${method}' is not found` }"""
                    )
                }
            }
        }
    }

    /**
     * Wraps a non-suspending action in a one-reply protocol: "{}" when the action and the reply
     * succeed, otherwise {"error": message}.
     */
    private suspend fun bridgeCall(onPayload: suspend (String?) -> Unit, action: () -> Unit) {
        try {
            // Main.immediate runs the block at once when already on the main thread and only
            // dispatches when called from elsewhere.
            withContext(Dispatchers.Main.immediate) {
                action()
                // This reply is inside the try, so if onPayload itself throws, the catch below
                // sends a second, error reply.
                onPayload("{}")
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the surrounding coroutine still stops, instead of the
            // cancellation being reported to JavaScript as an error.
            throw ce
        } catch (error: Exception) {
            // The full trace goes to standard error, while JavaScript only receives the message
            // text.
            error.printStackTrace()
            // Encoded as a JSON string, so quotes, backslashes and newlines stay inside it: bad "x"
            // becomes {"error": "bad \"x\""}.
            val message = JsonPrimitive(error.message ?: "unknown error")
            // The error reply is switched to the main dispatcher here as well, because the failure
            // may have happened before the first withContext was entered.
            withContext(Dispatchers.Main.immediate) {
                onPayload("{\"error\": $message}")
            }
        }
    }

    /**
     * Only setTimeout, fetch, deviceDataService and webViewChannel are closed directly. Four other
     * modules are closed only if they implement ClosableModule. inAppMemoryCache,
     * adViewController, application, storeKit and adAttributionKit are not closed here.
     */
    fun close() {
        runCatching {
            setTimeout.close()
        }
            .onFailure { it.printStackTrace() }

        runCatching {
            fetch.close()
        }
            .onFailure { it.printStackTrace() }

        runCatching {
            deviceDataService.close()
        }
            .onFailure { it.printStackTrace() }

        runCatching {
            webViewChannel.close()
        }
            .onFailure { it.printStackTrace() }

        // The safe cast makes this a no-op when the module does not implement ClosableModule, so
        // no exception arises from the type check.
        runCatching {
            (appDataService as? ClosableModule)?.close()
        }
            .onFailure { it.printStackTrace() }

        runCatching {
            (adDialog as? ClosableModule)?.close()
        }
            .onFailure { it.printStackTrace() }

        runCatching {
            (localStorage as? ClosableModule)?.close()
        }
            .onFailure { it.printStackTrace() }

        runCatching {
            (deviceContextService as? ClosableModule)?.close()
        }
            .onFailure { it.printStackTrace() }
    }
}
