/*
 * Tests the credentials SDK through its Dagger graph, with Servers installed as the HTTP engine so
 * each host gets a scripted answer. It covers loading and storing credentials, the IP refresh that
 * loading starts, and the start log queued when no format has a network. It also covers batched
 * log sending with requeue on failure, event fields with the cached session fallback, and the IP
 * ping's IPv4 fallback and stop. tearDown clears the ping scheduler, the engine override and the
 * stored credentials, because each is static and would carry over into the next test.
 */
package com.solrivia.legacy

import android.content.Context
import com.solrivia.credentials.CredentialsSuccess
import com.solrivia.credentials.SdkLog
import com.solrivia.credentials.SdkLogDatabaseService
import com.solrivia.di.DaggerSolriviaMobileComponent
import com.solrivia.di.SolriviaMobileModule
import com.solrivia.mobile.CredentialsInitialization
import com.solrivia.mobile.SdkPlugin
import com.solrivia.mobile.credentialsHolder.CredentialsHolder
import com.solrivia.mobile.eventService.response.SendEventResponse
import com.solrivia.mobile.waitUntil
import io.ktor.http.HttpStatusCode
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CredentialsSdkTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val ok = HttpStatusCode.OK

    @After
    fun tearDown() {
        CredentialsInitialization.solriviaMobileComponent?.pingScheduler()?.clear()
        SolriviaMobileModule.engineForTest = null
        CredentialsHolder.credentialsResponse = null
    }

    /**
     * Builds a credentials body from raw JSON arrays: the banner's networks, plus the networks
     * shared by both full-screen formats. A session id is set only on banner, and an IPv4 is
     * included.
     */
    private fun credentials(banner: String, others: String) = """{"bannerAdFormatConfig":{"adNetworksConfigs":$banner,"sessionId":"s-1"},
        "interstitialAdFormatConfig":{"adNetworksConfigs":$others},"rewardAdFormatConfig":{"adNetworksConfigs":$others},"ipv4":"198.51.100.1"}"""

    /**
     * Takes exactly one queued log; the tests expect a failure result when none is queued.
     */
    private fun queuedLogs() = SdkLogDatabaseService(context).shiftExactly(1)

    @Test
    fun credentialsLoadAreStoredAndStartTheIpRefresh() {
        Servers(mapOf(
            "credentials-us.adnetwork.example" to { ok to credentials("[]", "[]") },
            "ping6-us.adnetwork.example" to { ok to """{"ip":"2001:db8::1"}""" },
        )).install()
        val result = runBlocking { CredentialsInitialization(context).loadCredentials() }
        val response = (result as CredentialsInitialization.CredentialsSuccess).credentialsResponse
        assertEquals("s-1", response.bannerAdFormatConfig?.generateSessionId())
        // The IPv6 arrives later from the ping host, so the test waits for it; the IPv4 comes from
        // the credentials body.
        waitUntil { CredentialsHolder.credentialsResponse?.ipv6 == "2001:db8::1" }
        assertEquals("198.51.100.1", CredentialsHolder.credentialsResponse?.ipv4)
        // No format has a network, so the start log is queued.
        val log = (queuedLogs() as SdkLogDatabaseService.SdkLogDataLoadSuccess).logs.single()
        assertEquals(SdkLog(SdkLog.Error(72416), "s-1", "start"), log)
    }

    @Test
    fun aFailedLoadAndMismatchedNetworksLogNothing() {
        val servers = Servers(mapOf("credentials-us.adnetwork.example" to { HttpStatusCode.InternalServerError to "" })).install()
        val init = CredentialsInitialization(context)
        // A 500 becomes a failure carrying the status text, and nothing is logged.
        assertEquals(CredentialsInitialization.CredentialsFailure("HTTP status: 500"), runBlocking { init.loadCredentials() })
        // The engine is swapped directly. Both full-screen formats list a network while banner
        // lists none, and this mix must queue no log, unlike the case where every format is empty.
        SolriviaMobileModule.engineForTest = Servers(mapOf("credentials-us.adnetwork.example" to { ok to credentials("[]", "[{\"cpv\":0.2}]") })).engine
        assertTrue(runBlocking { CredentialsInitialization(context).loadCredentials() } is CredentialsInitialization.CredentialsSuccess)
        assertTrue(queuedLogs() is SdkLogDatabaseService.SdkLogDataLoadFailure)
        // The request body of the failed first load must name the android plugin.
        assertTrue(servers.bodies("credentials-us.adnetwork.example").single().contains("\"sdkPlugin\":\"android\""))
    }

    @Test
    fun sdkLogsAreSentInFivesAndRequeuedOnFailure() {
        var status = HttpStatusCode.InternalServerError
        val servers = Servers(mapOf("sdklog.adsdk.example" to { status to "" })).install()
        val logService = CredentialsInitialization(context).logService
        // Five logs make one batch, sent while the server still answers 500.
        repeat(5) { logService.send(SdkLog(SdkLog.Error(72411 + it), "s", "m$it")) }
        waitUntil { servers.bodies("sdklog.adsdk.example").isNotEmpty() }
        // The failed batch is back in the queue: take it and put it back.
        val queue = SdkLogDatabaseService(context)
        // The failed batch is requeued asynchronously, so the test polls until five logs are
        // there, then saves them back for the next send.
        waitUntil { (queue.shiftExactly(5) as? SdkLogDatabaseService.SdkLogDataLoadSuccess)?.also { queue.save(it.logs) } != null }
        status = HttpStatusCode.OK
        // With the server now answering OK, a sixth log triggers a send. The second body must hold
        // the five requeued messages m0 to m4, compared as a set so their order does not matter.
        logService.send(SdkLog(SdkLog.Error(72417), "s", "sixth"))
        waitUntil { servers.bodies("sdklog.adsdk.example").size == 2 }
        val sent = Json.parseToJsonElement(servers.bodies("sdklog.adsdk.example")[1]).jsonObject["log_list"]!!.jsonArray
        assertEquals((0..4).map { "m$it" }.toSet(), sent.map { it.jsonObject["msg"]?.jsonPrimitive?.content }.toSet())
    }

    @Test
    fun eventsCarryTheirFieldsAndFallBackToTheCachedSession() {
        var answer = ok to """{"sessionId":"s1","token":"t1"}"""
        val servers = Servers(mapOf("events-us.adnetwork.example" to { answer })).install()
        val events = DaggerSolriviaMobileComponent.factory().create(context, SdkPlugin.ANDROID).eventService()
        // The first answer supplies the session and token. The second event's body must reuse
        // token t1 and carry os, bundle and a non-empty unique id.
        assertEquals(SendEventResponse("s1", "t1"), runBlocking { events.sendEvent("level_up", mapOf("n" to "1")) })
        runBlocking { events.sendEvent("second", null) }
        val second = Json.parseToJsonElement(servers.bodies("events-us.adnetwork.example")[1]).jsonObject
        assertEquals("second", second["evname"]?.jsonPrimitive?.content)
        assertEquals("t1", second["token"]?.jsonPrimitive?.content)
        assertEquals("android", second["os"]?.jsonPrimitive?.content)
        assertEquals("com.solrivia.mobile", second["bundle"]?.jsonPrimitive?.content)
        assertTrue(second["uniqueId"]?.jsonPrimitive?.content!!.isNotEmpty())
        // A 502 on the third event must still give back the cached s1 and t1.
        answer = HttpStatusCode.BadGateway to ""
        assertEquals(SendEventResponse("s1", "t1"), runBlocking { events.sendEvent("third", null) })
    }

    @Test
    fun theIpPingFallsBackToIpv4AndMarksTheRefresh() {
        // The IPv6 ping fails with a 503, so the scheduler tries IPv4 and passes that IP to the
        // callback.
        Servers(mapOf(
            "ping6-us.adnetwork.example" to { HttpStatusCode.ServiceUnavailable to "" },
            "ping4-us.adnetwork.example" to { ok to """{"ip":"203.0.113.7","country":"x"}""" },
        )).install()
        val component = DaggerSolriviaMobileComponent.factory().create(context, SdkPlugin.ANDROID)
        var ip: String? = null
        component.pingScheduler().start { ip = it }
        waitUntil { ip != null }
        component.pingScheduler().clear()
        assertEquals("203.0.113.7", ip)

        // Stopped while a ping is in flight: the loop ends, with no IP passed on.
        val inFlight = CountDownLatch(1)
        val stopped = CountDownLatch(1)
        // The IPv6 handler signals that it is running, then blocks until the test has stopped the
        // scheduler, so stop lands mid-request.
        Servers(mapOf("ping6-us.adnetwork.example" to { inFlight.countDown(); stopped.await(); ok to "{}" })).install()
        val scheduler = DaggerSolriviaMobileComponent.factory().create(context, SdkPlugin.ANDROID).pingScheduler()
        ip = null
        scheduler.start { ip = it }
        inFlight.await()
        scheduler.stop()
        stopped.countDown()
        // Gives any late callback time to run before asserting that none did.
        Thread.sleep(300)
        assertNull(ip)
    }
}
