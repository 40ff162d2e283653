/*
 * Tests the SolriviaMobile singleton's start-up path under Robolectric. It covers initialize in
 * its suspending and callback forms, the flags, bid tokens and events the SDK answers once
 * started, and how onDestroy returns it to the unstarted state. Suspending calls go through
 * onMain, and callback calls are followed by waitUntil, because both need the paused main looper
 * turned before their results arrive. Events the SDK sends are read back by name from the per-test
 * AdServer. tearDown destroys the SDK and resets the plugin so the singleton's state does not
 * carry into the next test.
 */
package com.solrivia.mobile

import android.content.Context
import com.solrivia.mobile.interstitialads.InterstitialAd
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val adServer = AdServer()

    @After
    fun tearDown() {
        // The SDK is a process-wide singleton, so each test must leave it destroyed for the next
        // one to start from scratch.
        SolriviaMobile.onDestroy()
        // sdkPluginReachesInitAndDeviceData switches the plugin to ADMOB, and this reset keeps the
        // "android" expectation in initializeWithKeyStartsTheSdk independent of test order.
        SolriviaMobile.setSdkPlugin(SdkPlugin.ANDROID)
    }

    /**
     * Runs the suspending initialize on the main dispatcher and returns its InitResult, with "KEY"
     * as the default app key.
     */
    private fun initialize(key: String = "KEY") = onMain { SolriviaMobile.initialize(context, InitParams(key)) }

    @Test
    fun initializeWithKeyStartsTheSdk() {
        assertEquals(InitSuccess, initialize())
        assertTrue(SolriviaMobile.isInitialized)
        assertEquals("2.2.5", SolriviaMobile.VERSION)
        // The init event that reaches the AdServer names the plugin in lowercase, so
        // SdkPlugin.ANDROID arrives as "android".
        assertEquals("android", adServer.awaitEvent("init")["sdkPlugin"]?.jsonPrimitive?.content)
    }

    @Test
    fun initializeWithEmptyKeyFailsWithTheBundlesReason() {
        // An empty key is rejected with the reason text itself, and the SDK stays uninitialized.
        assertEquals(InitFailure("app key is empty"), initialize(""))
        assertFalse(SolriviaMobile.isInitialized)
    }

    @Test
    fun callbackVariantsAnswer() {
        var result: InitResult? = null
        var token: String? = null
        // The callback form returns at once and answers later on the main looper, hence the
        // waitUntil that follows.
        SolriviaMobile.initialize(context, InitParams("KEY")) { result = it }
        waitUntil { result != null }
        SolriviaMobile.getBidToken(BidTokenParams("banner", 320, 50, "home")) { token = it }
        waitUntil { token != null }
        assertEquals(InitSuccess, result)
        // The bid token is JSON text, and the placement name passed in BidTokenParams comes back
        // under placementID.
        assertEquals("home", Json.parseToJsonElement(token!!).jsonObject["placementID"]?.jsonPrimitive?.content)

        // A flag asked for while two initialize calls are pending is answered.
        SolriviaMobile.onDestroy()
        // The order matters: getFlag is requested between two initialize calls that are both still
        // pending, and it must still be answered.
        var flag: String? = null
        SolriviaMobile.initialize(context, InitParams("KEY")) {}
        SolriviaMobile.getFlag("sdkVersion") { flag = it }
        SolriviaMobile.initialize(context, InitParams("KEY")) {}
        waitUntil { flag != null }
    }

    @Test
    fun sdkPluginReachesInitAndDeviceData() {
        // The plugin is set before initialize so that both the init data and the later flag and
        // token see ADMOB.
        SolriviaMobile.setSdkPlugin(SdkPlugin.ADMOB)
        initialize()
        var flag: String? = null
        SolriviaMobile.getFlag("sdkPlugin") { flag = it }
        waitUntil { flag != null }
        val token = Json.parseToJsonElement(onMain { SolriviaMobile.getBidToken(BidTokenParams()) }).jsonObject
        assertEquals("admob", flag)
        // With ADMOB, the flag reads "admob" while the bid token's mediation field reads
        // "googleadmob".
        assertEquals("googleadmob", token["mediation"]?.jsonPrimitive?.content)
    }

    @Test
    fun getFlagAnswersKnownKeysAndNullForUnknownOnes() {
        initialize()
        val flags = mutableMapOf<String, String?>()
        SolriviaMobile.getFlag("sdkVersion") { flags["sdkVersion"] = it }
        SolriviaMobile.getFlag("missing") { flags["missing"] = it }
        // This waits on the map size rather than on non-null values, because the unknown key is
        // answered with null.
        waitUntil { flags.size == 2 }
        assertEquals(mapOf("sdkVersion" to "2.2.5", "missing" to null), flags)
    }

    @Test
    fun bidTokenIsComputedFromParamsAndDeviceDataAndEmptyBeforeInitialize() {
        // Before initialize, getBidToken yields an empty string rather than failing.
        assertEquals("", onMain { SolriviaMobile.getBidToken(BidTokenParams("banner", 320, 50, "home")) })
        initialize()
        val token = Json.parseToJsonElement(onMain { SolriviaMobile.getBidToken(BidTokenParams("banner", 320, 50, "home")) }).jsonObject
        assertEquals("KEY", token["key"]?.jsonPrimitive?.content)
        assertEquals("320", token["width"]?.jsonPrimitive?.content)
        assertEquals("android", token["os"]?.jsonPrimitive?.content)
        // The token carries the app key, the width as a string, the OS name, and a non-empty ifa
        // taken from device data.
        assertTrue(token["ifa"]?.jsonPrimitive?.content!!.isNotEmpty())
    }

    @Test
    fun privacyParamsAndCustomPropsReachTheNextLoad() {
        initialize()
        // Privacy params and custom props set after initialize but before a load must appear in
        // that load's request params.
        SolriviaMobile.setPrivacyParams(PrivacyParams(coppaEnabled = true, usPrivacyString = "1YNN"))
        SolriviaMobile.setCustomProps(mapOf("tier" to "gold"))
        val ad = InterstitialAd(context)
        onMain { ad.load() }
        val params = adServer.awaitEvent("request")["params"]!!.jsonObject
        ad.destroy()
        assertEquals("1YNN", params["privacyParams"]!!.jsonObject["usPrivacyString"]?.jsonPrimitive?.content)
        // customProps is compared as serialized JSON, so the map arrives as a JSON object.
        assertEquals("""{"tier":"gold"}""", params["customProps"].toString())
    }

    @Test
    fun sendEventReachesTheBundleWithStringifiedParams() {
        // sendEvent returns null while the SDK is not started.
        assertNull(SolriviaMobile.sendEvent("early"))
        initialize()
        SolriviaMobile.sendEvent("level", mapOf("n" to 3, "name" to null))
        waitUntil { adServer.events("event").any { it["name"]?.jsonPrimitive?.content == "level" } }
        val event = adServer.events("event").single { it["name"]?.jsonPrimitive?.content == "level" }
        // Every param value is stringified, so the Int 3 becomes "3" and a null becomes "null",
        // and the whole detail field is itself a JSON string.
        assertEquals("""{"n":"3","name":"null"}""", event["detail"]?.jsonPrimitive?.content)
        assertEquals("js", event["source"]?.jsonPrimitive?.content)
    }

    @Test
    fun onDestroyStopsTheSdkAndInitializeWorksAgain() {
        initialize()
        // A reference to the internal instance is kept before onDestroy, so the destroyed object
        // can be called directly afterwards.
        val destroyed = SolriviaMobileInternal.instance!!
        SolriviaMobile.onDestroy()
        // Its engine is closed, so initializing that object again fails rather than passing.
        assertEquals(InitFailure("engine closed"), onMain { destroyed.init(InitParams("KEY")) })
        assertFalse(SolriviaMobile.isInitialized)
        assertEquals("", onMain { SolriviaMobile.getBidToken(BidTokenParams()) })
        assertNull(SolriviaMobile.sendEvent("after"))
        // After onDestroy, a fresh initialize on the public API succeeds again.
        assertEquals(InitSuccess, initialize())
    }
}
