/*
 * Tests the older bid and device layer. It covers privacy signals read from default shared
 * preferences into device data, the package as the app bundle, and bid floors with the network
 * fee. It also covers decoding a two-bid OpenRTB response, firing the billing URL with the price
 * filled in, and native impression delivery with retries. A real local HTTP server and the
 * mock-engine Servers take the place of the network.
 */
package com.solrivia.legacy

import android.app.Activity
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import com.solrivia.bidservice.AndroidAppDataService
import com.solrivia.bidservice.AndroidDeviceDataService
import com.solrivia.bidservice.openrtb.response.BidResponse
import com.solrivia.credentials.AdNetworkConfig
import com.solrivia.mobile.getBidFloorIncludingFee
import com.solrivia.mobile.getEcpmFromPlacement
import com.solrivia.mobile.isActualPriceSatisfiesBidFloor
import com.solrivia.mobile.lastRefreshIpTimestampHolder.LastRefreshIpTimestampHolder
import com.solrivia.mobile.nativeads.ImpressionTracker
import com.solrivia.mobile.nativeads.InsistentUrlDelivery
import com.solrivia.mobile.nativeads.VisibilityDetector
import com.solrivia.mobile.trackBUrl
import com.solrivia.mobile.waitUntil
import com.solrivia.serialization.json.defaultJson
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.http.HttpStatusCode
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BidAndDeviceTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Two bids are made on one impression: b2 at 1.25 wins over b1 at 0.8, and only b2 carries a
     * billing placeholder and a click target with the bid-id macro. The dollar sign is written as
     * a char so Kotlin does not interpolate it.
     */
    private val response = defaultJson.decodeFromString(BidResponse.serializer(), """{"id":"r","seatbid":[{"seat":"a","bid":[
        {"id":"b1","impid":"1","price":0.8},
        {"id":"b2","impid":"1","price":1.25,"burl":"BURL","ext":{"solrivia":{"click_target":"https://c.example/?bid=${'$'}{AUCTION_BID_ID}"}}}]}]}""")

    @Test
    fun deviceDataCarriesTheStoredPrivacySignals() {
        // IAB keys are stored as a consent tool would store them; the GPP section list mixes
        // spaces and a non-number.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CPtc").putString("IABGPP_GppSID", "7, 8,x")
            .putString("IABUSPrivacy_String", "1YNN").commit()
        val holder = LastRefreshIpTimestampHolder().apply { update() }
        val data = runBlocking { AndroidDeviceDataService(context, holder).getDeviceData() }
        assertEquals(1, data.gdprApplies)
        assertEquals("CPtc", data.tcfConsentString)
        // The value "7, 8,x" reads as [7, 8]: the spaced entry is kept and the non-numeric x is
        // dropped.
        assertEquals(listOf(7, 8), data.gppSectionIds)
        assertEquals("1YNN", data.usPrivacyString)
        assertEquals(holder.getLastRefreshTimeMillis(), data.selectedIpLastRefreshTimestamp)
        assertEquals("android", data.os)
        // A gdprApplies of 5 is not accepted and reads back as null.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("IABTCF_gdprApplies", 5).commit()
        assertNull(runBlocking { AndroidDeviceDataService(context, holder).getDeviceData() }.gdprApplies)
    }

    @Test
    fun appDataNamesThePackage() {
        assertEquals("com.solrivia.mobile", AndroidAppDataService(context).getAppData().bundle)
    }

    @Test
    fun theBidFloorIncludesTheFeeAndThePriceIsCheckedAgainstIt() {
        val network = AdNetworkConfig(cpv = 0.2, credentials = buildJsonObject { put("bidfloor", JsonPrimitive(2.0)) })
        // The expected values fit floor / (1 − cpv). The credentials' bidfloor gives 2.0 / 0.8 =
        // 2.5, and a placement name ending in an ecpm of 1.6 gives 1.6 / 0.8 = 2.0.
        assertEquals(2.5, network.getBidFloorIncludingFee("home")!!, 1e-9)
        assertEquals(2.0, network.getBidFloorIncludingFee("home_ecpm_1.6")!!, 1e-9)
        // An ecpm suffix with no number yields no ecpm.
        assertNull(getEcpmFromPlacement("home_ecpm"))
        // The winning price 1.25 meets a floor of 1.25 but not one of 1.3; an empty response with
        // no floor passes.
        assertTrue(response.isActualPriceSatisfiesBidFloor(1.25))
        assertFalse(response.isActualPriceSatisfiesBidFloor(1.3))
        assertTrue(BidResponse().isActualPriceSatisfiesBidFloor(null))
    }

    @Test
    fun openRtbModelsDecodeAndTheClickTargetNamesTheBid() {
        assertEquals("b2", response.winningBid?.id)
        // The bid-id macro in the click target is replaced with the winning bid's id.
        assertEquals("https://c.example/?bid=b2", response.winningBid?.clickTarget)
    }

    @Test
    fun theBillingUrlIsFiredWithThePrice() {
        val hits = CopyOnWriteArrayList<String>()
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { exchange ->
            hits += exchange.requestURI.toString()
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        try {
            // The billing placeholder becomes the local server's URL with the price macro kept;
            // after re-decoding, trackBUrl must request it with 1.25 filled in.
            val json = defaultJson.encodeToString(BidResponse.serializer(), response).replace("BURL", "http://localhost:${server.address.port}/burl?p=${'$'}{AUCTION_PRICE}")
            defaultJson.decodeFromString(BidResponse.serializer(), json).trackBUrl()
            // The request is fired asynchronously, so the test polls until the server records it.
            waitUntil { hits.isNotEmpty() }
            assertEquals(listOf("/burl?p=1.25"), hits)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aNativeImpressionNeedsOneSecondOnScreenAndIsRetriedUpToThreeTimes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        activity.setContentView(view, ViewGroup.LayoutParams(100, 100))
        // The server answers two 500s and then a 200. Each request consumes one answer, so
        // delivery succeeds on the third try.
        var answers = listOf(HttpStatusCode.InternalServerError, HttpStatusCode.InternalServerError, HttpStatusCode.OK)
        val servers = Servers(mapOf("track.example" to { (answers.first() to "").also { answers = answers.drop(1) } }))
        var fired = 0
        // The tracker fires only after the view has been on screen and its URL delivered; the
        // callback counts the fires.
        ImpressionTracker("https://track.example/imp", VisibilityDetector(view), InsistentUrlDelivery(HttpClient(servers.engine), 10)) { fired++ }
        waitUntil { fired == 1 }
        assertEquals(3, servers.requests.size)
        // The extra wait checks that the impression is not fired a second time.
        Thread.sleep(300)
        assertEquals(1, fired)

        // No host answers, so every request gets a 404; delivery stops after three tries and the
        // callback never runs.
        val failing = Servers(emptyMap())
        val delivery = InsistentUrlDelivery(HttpClient(failing.engine), 10)
        delivery.deliver(com.solrivia.mobile.nativeads.UrlItem("https://track.example/lost") { fired++ })
        waitUntil { failing.requests.size == 3 }
        Thread.sleep(100)
        assertEquals(3, failing.requests.size)
        assertEquals(1, fired)

        // Urls handed in from several threads at once are each delivered.
        val delivered = AtomicInteger()
        val concurrent = InsistentUrlDelivery(HttpClient(Servers(mapOf("track.example" to { HttpStatusCode.OK to "" })).engine), 0)
        (1..8).map { t -> thread { repeat(100) { concurrent.deliver(com.solrivia.mobile.nativeads.UrlItem("https://track.example/$t/$it") { delivered.incrementAndGet() }) } } }.forEach { it.join() }
        waitUntil { delivered.get() == 800 }
    }
}
