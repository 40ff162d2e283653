/*
 * Checks that FetchLogService sends one event through FetchLogTransport and Fetch as a single POST
 * to LogConstants.LOGS_URL, which AdServer records. The expected body wraps the event in log_list
 * with snake_case keys and takes the timestamp from the event itself.
 */
package com.solrivia.mobile.logger

import com.solrivia.mobile.AdServer
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.onMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FetchLogServiceTest {
    @Test
    fun sendPostsTheEventThroughFetch() {
        val adServer = AdServer()
        val event = kotlinSdkEvent("engine-x", "boom", LogContext(appKey = "KEY", os = "android"), ErrorCode.ENGINE)
        onMain { FetchLogService(FetchLogTransport(Fetch())).send(event) }
        // single() also fails the test if no POST, or more than one, was made.
        val (url, body) = adServer.posts.single()
        assertEquals(LogConstants.LOGS_URL, url)
        assertEquals(
            """{"log_list":[{"source":"kotlin","event_name":"engine-x","timestamp":${event.timestamp},"app_key":"KEY","os":"android","error_code":60002,"error":"boom"}]}""",
            body,
        )
    }
}
