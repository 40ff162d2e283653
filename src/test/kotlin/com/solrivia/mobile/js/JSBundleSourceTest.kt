/*
 * Tests how JSBundleSource decides whether to update, against a mock CDN built by source(). The
 * load helper drives each check with runBlocking against a given current version, which defaults
 * to 1.0.0. Every source in a test shares one temp cache directory and an Unconfined coroutine
 * scope. resetForTests runs before each test and also inside tests, because the first test expects
 * that, once one load succeeds, a later load gives NoUpdates even for a newer version until the
 * reset. The cases cover the app's own bundle, the minimum SDK and OS gates, an unreachable CDN
 * and a cache round trip.
 */
package com.solrivia.mobile.js

import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.logger.LogEvent
import com.solrivia.mobile.logger.LogService
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JSBundleSourceTest {
    /**
     * Each test instance gets a fresh temp directory, which every source built in that test
     * shares.
     */
    private val cacheDir = Files.createTempDirectory("bundles").toString()

    @Before
    fun reset() = JSBundleSource.resetForTests()

    // The CDN answers info.json with [info] and any other path with the text "bundle <path>".
    private fun source(info: String?) = JSBundleSource(
        cacheDir,
        AndroidAppDataService(RuntimeEnvironment.getApplication(), InitParamsHolder),
        object : LogService { override suspend fun send(event: LogEvent) {} },
        false,
        HttpClient(MockEngine { request ->
            when {
                // With null info, every request answers 503, including the bundle request, so
                // noNetworkFails expects Failure.
                info == null -> respondError(HttpStatusCode.ServiceUnavailable)
                // Bundle requests echo their path, so a result of "bundle /app.js" shows which url
                // was fetched; with no url in the info, the tests expect /bundle.js.
                request.url.encodedPath == "/info.json" -> respond(info)
                else -> respond("bundle ${request.url.encodedPath}")
            }
        }),
        coroutineScope = CoroutineScope(Dispatchers.Unconfined),
    )

    private fun load(info: String?, current: String = "1.0.0") = runBlocking { source(info).load(current) }

    @Test
    fun aNewerBundleIsTakenOnceAndAnOlderOrEqualOneKept() {
        val result = load("""{"version":"1.1.0"}""")
        assertEquals(JSBundleSource.Result.Success("bundle /bundle.js", JSBundleSource.Info(version = "1.1.0")), result)
        // There is no reset here: after one Success, even a newer version is expected to give
        // NoUpdates.
        assertEquals(JSBundleSource.Result.NoUpdates, load("""{"version":"2.0.0"}"""))
        JSBundleSource.resetForTests()
        // A version equal to the current 1.0.0 counts as no update.
        assertEquals(JSBundleSource.Result.NoUpdates, load("""{"version":"1.0.0"}"""))
    }

    @Test
    fun theAppsOwnBundleComesFirst() {
        // The top-level version equals the current one, so only the app entry's 1.0.1, under
        // android and com.solrivia.mobile, can make this an update.
        val result = load("""{"version":"1.0.0","appBundle":{"android":{"com.solrivia.mobile":{"version":"1.0.1","url":"https://cdn.example/app.js"}}}}""")
        assertEquals("bundle /app.js", (result as JSBundleSource.Result.Success).bundle)
    }

    @Test
    fun aHigherMinimumSdkNeedsASupportBundle() {
        // A minSdkVersion of 3.0.0 is expected to be unmet, so the support bundle under key 2.2.5
        // is loaded instead of the main one.
        val support = load("""{"version":"9.0.0","minSdkVersion":{"android":"3.0.0"},"supportBundle":{"android":{"2.2.5":{"version":"1.2.0","url":"https://cdn.example/support.js"}}}}""")
        assertEquals("bundle /support.js", (support as JSBundleSource.Result.Success).bundle)
        JSBundleSource.resetForTests()
        assertEquals(
            JSBundleSource.Result.Failure("New js bundle required SDK version 3.0.0 or higher"),
            load("""{"version":"9.0.0","minSdkVersion":{"android":"3.0.0"}}"""),
        )
    }

    @Test
    fun aHigherMinimumOsFails() {
        // API level 99 is above the Robolectric runtime's level, so the test expects Failure with
        // a message naming that minimum.
        assertEquals(
            JSBundleSource.Result.Failure("New js bundle required OS version 99 or higher"),
            load("""{"version":"9.0.0","minOsVersion":{"androidSdk":"99"}}"""),
        )
    }

    @Test
    fun noNetworkFails() {
        assert(load(null) is JSBundleSource.Result.Failure)
    }

    @Test
    fun theCacheKeepsWhatLoaded() = runBlocking {
        // No load runs, so the info text is never requested; the test calls the cache methods
        // directly.
        val source = source("{}")
        val info = JSBundleSource.Info(version = "1.3.0")
        source.saveBundleToCache("var status = 1;", info)
        assertEquals("var status = 1;", source.getBundleFromCache())
        assertEquals(info, source.getInfoFromCache())
    }
}
