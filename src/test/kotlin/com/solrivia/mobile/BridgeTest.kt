/*
 * Drives the JavaScript bridge modules the way the bundle calls them: by dotted method name with
 * JSON props, reading back the JavaScript-literal string each call returns. One JavaScriptModules
 * instance is built from the Android services, sharing a web-view channel and an ad-view
 * controller, so tests can hook or read those directly. Tests cover storage, app and device data,
 * escaping into JS literals, fetch, timers, opening URLs and the channel. They also cover scene
 * switching, the no-op kits, bundle fallback, unknown methods and the full ad dialog flow.
 */
package com.solrivia.mobile

import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.ads.WebViewChannel
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.js.AndroidAppDataService
import com.solrivia.mobile.js.AndroidApplication
import com.solrivia.mobile.js.AndroidDeviceContextService
import com.solrivia.mobile.js.AndroidLocalStorage
import com.solrivia.mobile.js.JavaScriptModules
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import com.solrivia.mobile.js.AndroidJavaScriptEngine
import com.solrivia.mobile.js.JSBundleSource
import com.solrivia.mobile.js.modules.InAppMemoryCacheCommon
import com.solrivia.mobile.logger.LogEvent
import com.solrivia.mobile.logger.LogService
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import com.solrivia.example.PageLoadingWebView
import com.solrivia.mobile.interstitialads.InterstitialAdActivity
import android.widget.TextView
import android.view.ViewGroup
import org.robolectric.Robolectric

/** Each bridge method as the bundle calls it, through the modules the SDK builds. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This channel is shared by the modules and the dialog, so tests can collect the commands it
     * emits.
     */
    private val webViewChannel = DefaultWebViewChannel()
    private val adViewController = AdViewController()
    private val appDataService = AndroidAppDataService(context, InitParamsHolder)
    private val modules = JavaScriptModules(
        fetch = Fetch(),
        appDataService = appDataService,
        deviceDataService = DeviceDataServiceModule(AndroidDeviceDataService(context, InitParamsHolder.sdkPlugin)),
        adDialog = DefaultAdDialog(AndroidAdDialog(context, webViewChannel)),
        localStorage = AndroidLocalStorage(context),
        deviceContextService = AndroidDeviceContextService(context),
        adViewController = adViewController,
        application = AndroidApplication(context),
        webViewChannel = webViewChannel,
        storeKit = NoOpStoreKit(),
        adAttributionKit = NoOpAdAttributionKit(),
    )

    /**
     * Runs one module call on the main thread and waits for its success payload. The fourth
     * argument, which receives scripts, is ignored here, and the !! makes a null payload fail the
     * test.
     */
    private fun call(method: String, props: String? = null): String = onMain {
        val payload = CompletableDeferred<String?>()
        modules.callMethod(method, props?.let { Json.parseToJsonElement(it) }, { payload.complete(it) }, {})
        payload.await()!!
    }

    @Test
    fun localStorageAndInAppMemoryCacheKeepValues() {
        assertEquals("{}", call("localStorage.setItem", """{"key":"k","value":"a`b"}"""))
        // The stored backtick comes back escaped inside a template literal; a key never set reads
        // as null.
        assertEquals("{ value: `a\\`b` }", call("localStorage.getItem", """{"key":"k"}"""))
        assertEquals("{ value: null }", call("localStorage.getItem", """{"key":"other"}"""))
        assertEquals("{}", call("inAppMemoryCache.setItem", """{"key":"k","value":"v"}"""))
        assertEquals("{ value: `v` }", call("inAppMemoryCache.getItem", """{"key":"k"}"""))
        // Setting a key without a value clears it.
        call("inAppMemoryCache.setItem", """{"key":"k"}""")
        assertEquals("{ value: null }", call("inAppMemoryCache.getItem", """{"key":"k"}"""))
        // Items set at the same time are all kept.
        val jobs = (1..20000).map { InAppMemoryCacheCommon.setItem(Json.parseToJsonElement("""{"key":"c$it","value":"v"}""")) {} }
        runBlocking { jobs.joinAll() }
        assertEquals(20000, InAppMemoryCacheCommon.cache.keys.count { it.startsWith("c") })
    }

    @Test
    fun appDeviceAndContextDataDescribeTheAppAndDevice() {
        InitParamsHolder.params = InitParams("KEY")
        val app = call("appDataService.getAppData")
        // App data comes back as a JSON.parse call on a template literal holding the init key.
        assertTrue(app, app.startsWith("JSON.parse(`") && app.contains(""""key":"KEY"""") && app.contains(""""sdkVersion":"2.2.5""""))
        val device = call("deviceDataService.getDeviceData")
        assertTrue(device, device.contains(""""os":"android"""") && device.contains(""""mediation":"sdk""""))
        val appSetId = Regex(""""appSetId":"([^"]+)"""").find(device)?.groupValues?.get(1)
        // Two reads must report the same appSetId, so it stays stable between calls.
        assertTrue(device, appSetId != null && call("deviceDataService.getDeviceData").contains(""""appSetId":"$appSetId""""))
        val deviceContext = call("deviceContextService.getDeviceContext")
        assertTrue(deviceContext, deviceContext.startsWith("{ deviceContext: JSON.parse(`{\"ext\":"))
    }

    @Test
    fun appDeviceAndContextDataKeepQuotesBackslashesAndBackticks() {
        // The value holds quotes, a backslash, backticks and a ${ sequence, which would break or
        // interpolate inside a template literal unless escaped.
        val odd = "Bar's \"Phone\" \\ `x` \${y}"
        InitParamsHolder.params = InitParams(odd)
        ShadowBuild.setModel(odd)
        Settings.Global.putString(context.contentResolver, "device_name", odd)
        // Rhino evaluates each payload as real ES6 JavaScript, checking that the escaped value
        // parses back to the original.
        val js = org.mozilla.javascript.Context.enter().apply { languageVersion = org.mozilla.javascript.Context.VERSION_ES6 }
        try {
            val scope = js.initStandardObjects()
            fun read(payload: String, path: String) = js.evaluateString(scope, "($payload)$path", "payload", 1, null).toString()
            assertEquals(odd, read(call("appDataService.getAppData"), ".key"))
            assertEquals(odd, read(call("deviceDataService.getDeviceData"), ".model"))
            assertEquals(odd, read(call("deviceContextService.getDeviceContext"), ".deviceContext.ext.devicename"))
            // A decoding error's message spans lines.
            assertTrue(read(call("storeKit.trackImpression", """{"parameters":{"postback_sequence_index":"x"}}"""), ".error").contains("\n"))
        } finally {
            org.mozilla.javascript.Context.exit()
        }
    }

    @Test
    fun fetchReachesTheServerAndAnswersItsResponse() {
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/echo") { exchange ->
            val answer = "${exchange.requestMethod} ${String(exchange.requestBody.readBytes())}".toByteArray()
            exchange.sendResponseHeaders(201, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        try {
            val url = "http://localhost:${server.address.port}/echo"
            // The echo handler answers 201 with the method and body, so the payload shows the
            // status, status text, URL and echoed body.
            val payload = call("fetch", """{"resource":"$url","props":{"method":"POST","body":"hi"}}""")
            assertEquals("{status:201,statusText:`Created`,url:`$url`,body:`POST hi`}", payload)
            // Nothing listens on port 1, so fetch answers with an error literal.
            val failed = call("fetch", """{"resource":"http://localhost:1/none","props":{}}""")
            assertTrue(failed, failed.startsWith("{ error: `"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun setTimeoutAnswersAfterTheDelay() {
        val started = System.currentTimeMillis()
        // The payload arrives only once the 200 ms delay has passed.
        assertEquals("{}", call("setTimeout", """{"milliseconds":200}"""))
        assertTrue(System.currentTimeMillis() - started >= 200)
    }

    @Test
    fun applicationOpenUrlStartsAViewIntent() {
        assertEquals("{}", call("application.openUrl", """{"url":"https://example.com/x"}"""))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/x", intent.dataString)
    }

    @Test
    fun webViewChannelSubscribesAndSendsCommands() {
        assertEquals("{}", call("webViewChannel.subscribe"))
        val command = onMain {
            // Collection starts before the command is sent, and the short delay lets the collector
            // subscribe before the command is emitted.
            val next = async { (webViewChannel as WebViewChannel).commands.first() }
            kotlinx.coroutines.delay(50)
            modules.callMethod("webViewChannel.sendCommand", Json.parseToJsonElement("""{"action":"a","payload":"p"}"""), {}, {})
            next.await()
        }
        assertEquals(WebViewChannel.Command("a", "p"), command)
    }

    @Test
    fun adViewControllerSwitchesAndDismisses() {
        var scene = -1
        var dismissed = false
        adViewController.onSwitch = { scene = it }
        adViewController.onDismiss = { dismissed = true }
        // Each call forwards to the hooks set just above.
        assertEquals("{}", call("adViewController.switchScene", """{"scene":1}"""))
        assertEquals("{}", call("adViewController.dismiss"))
        assertEquals(1, scene)
        assertTrue(dismissed)
    }

    @Test
    fun storeKitAndAdAttributionKitAnswerEmptyOrReportBadParams() {
        assertEquals("{}", call("storeKit.showProductPage", """{"parameters":{"version":"4.0"}}"""))
        assertEquals("{}", call("storeKit.dismissOverlay"))
        assertEquals("{}", call("adAttributionKit.beginView", """{"parameters":{"jws":"x"}}"""))
        assertEquals("{}", call("adAttributionKit.endView"))
        // Empty props for handleTap are reported as an error, while calls with parameters answer
        // {}.
        assertEquals("""{"error": "params is empty or invalid"}""", call("adAttributionKit.handleTap", "{}"))
    }

    @Test
    fun aNewerBundleThatThrowsGivesWayToTheOneInAssets() {
        // Clears the static bundle state, so this test and later ones start fresh.
        JSBundleSource.resetForTests()
        val logService = object : LogService { override suspend fun send(event: LogEvent) {} }
        // The mock server reports a newer 99.0.0 bundle whose script throws; the engine must still
        // start.
        val source = JSBundleSource(Files.createTempDirectory("bundles").toString(), appDataService, logService, false, HttpClient(MockEngine { request ->
            respond(if (request.url.encodedPath == "/info.json") """{"version":"99.0.0"}""" else "throw new Error('broken')")
        }))
        val engine = AndroidJavaScriptEngine(context, modules, source, logService)
        onMain { engine.start() }
        assertTrue(engine.isStarted())
        engine.close()
        JSBundleSource.resetForTests()
    }

    @Test
    fun unknownMethodAnswersAnError() {
        // An unknown name answers an error literal rather than throwing.
        assertEquals("{ error: `method 'nope' is not found` }", call("nope"))
    }

    @Test
    @Config(shadows = [PageLoadingWebView::class])
    fun adDialogLoadsShowsSwitchesAndDismissesTheBundlesScenes() {
        val scripts = mutableListOf<String>()
        // Two web-view scenes are loaded; only the first has a template, which holds a CLOSE
        // button.
        val scenes = """{"scenes":[{"type":"WebView","html":"a","template":[{"type":"Button","action":"CLOSE"}]},{"type":"WebView","html":"b"}]}"""
        val reply = CompletableDeferred<String?>()
        assertEquals("{}", onMain {
            val loaded = CompletableDeferred<String?>()
            // Load's success is awaited before show; the fourth callback collects the scripts the
            // dialog sends to the bundle.
            modules.callMethod("adDialog.load", Json.parseToJsonElement(scenes), { loaded.complete(it) }, { scripts += it })
            loaded.await()
        })
        onMain { modules.callMethod("adDialog.show", null, { reply.complete(it) }, { scripts += it }) }
        var intent: Intent? = null
        // show starts the SDK's full-screen activity, and the test builds that activity from the
        // captured intent.
        waitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf { it.component?.className == InterstitialAdActivity::class.java.name }?.also { intent = it } != null }
        val shown = Robolectric.buildActivity(InterstitialAdActivity::class.java, intent).setup()
        val content = shown.get().findViewById<ViewGroup>(android.R.id.content)!!
        val first = content.getChildAt(0) as ViewGroup
        (1 until first.childCount).map { first.getChildAt(it) }.first { it is TextView }.performClick()
        waitUntil { "adDialog.fireClick(0, 0)" in scripts }
        assertEquals("{}", call("adDialog.switchScene", """{"scene":1}"""))
        // Switching must replace the scene view at child 0.
        assertTrue(content.getChildAt(0) !== first)
        assertEquals("{}", call("adDialog.dismiss"))
        waitUntil { shown.get().isFinishing }
        shown.pause().stop().destroy()
        // The show reply arrives only after dismiss finishes the activity, and the dialog must
        // report its close too.
        waitUntil { reply.isCompleted && "adDialog.fireDialogClose()" in scripts }
        assertEquals("{}", reply.getCompleted())
    }
}
