/*
 * Tests BannerView inside a Robolectric activity, with PageLoadingWebView shadowing WebView. It
 * covers loading and display, bids, clicks, template elements, MRAID calls, scene switches,
 * destroy and scene-failure fallback. loadedBanner is the shared setup: it initializes the SDK,
 * wires every listener to append to events, attaches the banner, loads it and waits for
 * "displayed". Most tests therefore start from a shown banner with "loaded" and "displayed"
 * already recorded. The small helpers walk the view tree the banner builds: an AdView as the
 * banner's first child, the AdWebView as the AdView's first child, and template TextViews after
 * it.
 */
package com.solrivia.mobile.bannerads

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.time.Duration
import com.solrivia.mobile.ads.AdWebViewClient
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.solrivia.mobile.BidResult
import com.solrivia.mobile.ads.AdWebView
import com.solrivia.mobile.ads.MraidJsInterface
import com.solrivia.mobile.ads.SolriviaJsInterface
import org.robolectric.Shadows.shadowOf
import com.solrivia.example.PageLoadingWebView
import com.solrivia.mobile.AdServer
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.ads.AdView
import com.solrivia.mobile.onMain
import com.solrivia.mobile.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageLoadingWebView::class])
class BannerViewTest {
    private val adServer = AdServer()
    /**
     * The activity is fully set up so that banners can be attached to a real window.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    private lateinit var banner: BannerView

    @After
    fun tearDown() {
        // The guard is needed because everyConstructorBuildsAWorkingBanner never assigns banner.
        if (::banner.isInitialized) banner.destroy()
        SolriviaMobile.onDestroy()
    }

    private fun loadedBanner(): BannerView {
        onMain { SolriviaMobile.initialize(activity, InitParams("KEY")) }
        banner = BannerView(activity).apply {
            onLoaded = { events += "loaded" }
            onDisplayed = { events += "displayed" }
            onClicked = { events += "clicked" }
            onClosed = { events += "closed" }
            // The failure message is recorded so that tests can check its text and its order
            // against other callbacks.
            onFailed = { events += "failed: $it" }
        }
        // The banner is attached before load, so "displayed" follows "loaded" without any further
        // step.
        activity.setContentView(banner)
        val result = onMain { banner.load(AdSize.BANNER_320x50, LoadParams(placementName = "home")) }
        // The result's text is the assertion message, and a requestId starting with "req-" shows
        // that the server's response was used.
        assertTrue(result.toString(), (result as BannerLoadSuccess).responseData.requestId!!.startsWith("req-"))
        waitUntil { "displayed" in events }
        return banner
    }

    @Test
    fun loadShowsTheFirstSceneAtTheAdSize() {
        loadedBanner()
        assertEquals(listOf("loaded", "displayed"), events)
        val view = banner.getChildAt(0) as AdView
        // The height is 50 dp converted with the screen density and truncated to an Int. For
        // example, density 1.0 gives 50 px and density 2.625 gives 131 px.
        assertEquals((50 * activity.resources.displayMetrics.density).toInt(), view.layoutParams.height)
        adServer.awaitEvent("adDisplay")
        assertTrue(adServer.events("adLoad").isNotEmpty())

        // Loaded before it is in a window: displayed when attached, and not again on a re-attach.
        banner.destroy()
        events.clear()
        banner = BannerView(activity).apply {
            onLoaded = { events += "loaded" }
            onDisplayed = { events += "displayed" }
        }
        // This banner loads while detached, so only "loaded" can fire until it is placed in the
        // window.
        onMain { banner.load(AdSize.BANNER_320x50, LoadParams(placementName = "home")) }
        waitUntil { "loaded" in events }
        activity.setContentView(banner)
        waitUntil { "displayed" in events }
        // Swapping the banner out and back in re-attaches it, and 300 ms of looper time gives any
        // repeated display a chance to appear before the events are checked.
        activity.setContentView(View(activity))
        activity.setContentView(banner)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(listOf("loaded", "displayed"), events)
    }

    private fun adView() = banner.getChildAt(0) as AdView
    private fun webView() = adView().getChildAt(0) as AdWebView
    /**
     * Template elements are the AdView's children after index 0, found by label, and every one of
     * them is cast to TextView.
     */
    private fun template(label: String) = (1 until adView().childCount).map { adView().getChildAt(it) }
        .first { (it as TextView).text == label }
    /**
     * The creative's bridge is the JavaScript interface registered under the name
     * "solriviaBridge".
     */
    private fun solriviaBridge() = shadowOf(webView()).getJavascriptInterface("solriviaBridge") as SolriviaJsInterface

    @Test
    fun everyConstructorBuildsAWorkingBanner() {
        onMain { SolriviaMobile.initialize(activity, InitParams("KEY")) }
        val attrs = Robolectric.buildAttributeSet().build()
        // Each of the three attribute-set constructors must produce a banner whose plain load
        // succeeds.
        listOf(BannerView(activity, attrs), BannerView(activity, attrs, 0), BannerView(activity, attrs, 0, 0)).forEach {
            assertTrue(onMain { it.load() } is BannerLoadSuccess)
            it.destroy()
        }
    }

    @Test
    fun aFailedLoadCallsOnFailedThenTheCallback() {
        banner = BannerView(activity).apply { onFailed = { events += "failed: $it" } }
        // The callback form of load is used here, without onMain, so the test waits until both
        // entries have arrived.
        banner.load { events += "callback: $it" }
        waitUntil { events.size == 2 }
        // onFailed runs before the load callback, and both carry the same not-initialized reason.
        assertEquals(listOf("failed: Solrivia SDK not initialized", "callback: BannerLoadFailure(error=Solrivia SDK not initialized)"), events)
    }

    @Test
    fun aWonBidRendersLaterAndItsNoticesReachTheBundle() {
        loadedBanner()
        // The won bid's notifyWin sends a bidWin event with the same requestId. The JSON string is
        // compared with its quotes trimmed.
        val bid = onMain { banner.bid() } as BidResult.Success
        bid.notifyWin()
        assertEquals(bid.responseData.requestId, adServer.awaitEvent("bidWin")["requestId"]?.toString()?.trim('"'))
        // While a won bid has not yet been loaded, another bid is refused.
        assertEquals(BidResult.Failure("previous won bid is pending load"), onMain { banner.bid() })
        events.clear()
        // Loading the won bid renders it and reports displayedBid with that bid's requestId.
        banner.load(bid)
        waitUntil { "loaded" in events }
        assertEquals(bid.responseData.requestId, adServer.awaitEvent("displayedBid")["requestId"]?.toString()?.trim('"'))
        // Once the won bid is loaded, bidding works again, and notifyLoss reports the winning
        // network in a bidLoss event.
        val lost = onMain { banner.bid() } as BidResult.Success
        lost.notifyLoss("other", 1.5)
        assertEquals("other", adServer.awaitEvent("bidLoss")["network"]?.toString()?.trim('"'))
    }

    @Test
    fun aClickOnTheCreativeOpensTheUrlAndReachesTheBundle() {
        loadedBanner()
        val url = "https://ortb.example/click?requestId=r"
        // A touch is dispatched first so that the following navigation comes after a tap on the
        // creative.
        webView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        @Suppress("DEPRECATION")
        shadowOf(webView()).webViewClient.shouldOverrideUrlLoading(webView(), url)
        waitUntil { "clicked" in events }
        // The click opens the URL with ACTION_VIEW as the next started activity, and the same URL
        // also reaches the server as sceneClick.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
        assertEquals(url, adServer.awaitEvent("sceneClick")["url"]?.toString()?.trim('"'))
        adServer.awaitEvent("adClick")
    }

    @Test
    fun aThrowingOnClickedIsHandedToTheHost() {
        loadedBanner()
        // The listener throws, which tests that the exception reaches the host's looper instead of
        // being swallowed.
        banner.onClicked = { throw IllegalStateException("publisher bug") }
        webView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        @Suppress("DEPRECATION")
        shadowOf(webView()).webViewClient.shouldOverrideUrlLoading(webView(), "https://ortb.example/click")
        // The condition never holds, so only the exception thrown from onClicked can end the wait
        // before its timeout. A timeout would give the message "timed out" instead.
        val thrown = runCatching { waitUntil { false } }.exceptionOrNull()
        assertEquals("publisher bug", thrown?.message)
        // adClick is still reported even though the listener threw.
        adServer.awaitEvent("adClick")
    }

    @Test
    fun templateElementsCloseAndOpenAdChoices() {
        loadedBanner()
        // The "i" template element opens the ad-choices URL.
        template("i").performClick()
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("https://ortb.example/adchoices"))
        // After the bridge hides the native close, the Close view is GONE, yet performClick on it
        // still closes the banner and empties it.
        solriviaBridge().setNativeCloseVisible(false)
        waitUntil { template("Close").visibility == View.GONE }
        template("Close").performClick()
        waitUntil { "closed" in events }
        assertEquals(0, banner.childCount)
        // The close click is reported as sceneElementClick with element 0.
        assertEquals("0", adServer.awaitEvent("sceneElementClick")["element"].toString())
        adServer.awaitEvent("adClose")
    }

    @Test
    fun mraidCallsFromTheCreative() {
        loadedBanner()
        // The MRAID interface is registered under the name "jsBridge", and a banner reports its
        // placement as "inline".
        val mraid = shadowOf(webView()).getJavascriptInterface("jsBridge") as MraidJsInterface
        assertEquals("inline", mraid.getPlacementType())
        assertEquals(false, mraid.supports("sms"))
        mraid.resize()
        // resize is answered asynchronously through JavaScript that calls
        // mraid.nativeCallComplete.
        waitUntil { shadowOf(webView()).lastEvaluatedJavascript?.contains("mraid.nativeCallComplete") == true }
        // mraid.open counts as a click, and mraid.close closes the banner.
        mraid.open("https://ortb.example/landing")
        waitUntil { "clicked" in events }
        mraid.close()
        waitUntil { "closed" in events }
    }

    @Test
    fun scenesSwitchFromTheCreativeAndFromTheBundle() {
        loadedBanner()
        val first = adView()
        // switchScene(1) replaces the AdView, which is waited for before the next step.
        solriviaBridge().switchScene(1)
        waitUntil { banner.getChildAt(0) !== first }
        // switchScene(7) is sent without turning the looper, so adView still returns scene 1's
        // view here.
        solriviaBridge().switchScene(7)
        val second = adView()
        assertNotSame(first, second)
        // Switching back to scene 0 through sendCommand restores the very same AdView object, not
        // a rebuilt one.
        solriviaBridge().sendCommand("switchScene", "0")
        waitUntil { banner.getChildAt(0) === first }
        assertSame(first, adView())
    }

    @Test
    fun destroyIsIdempotentAndLaterCallsReportDestroyed() {
        loadedBanner()
        // A second destroy must be harmless, and a destroy event still reaches the server.
        banner.destroy()
        banner.destroy()
        adServer.awaitEvent("destroy")
        assertEquals(0, banner.childCount)
        assertEquals(BidResult.Failure("Instance is destroyed"), onMain { banner.bid() })
        // A load after destroy is reported through onFailed with the destroyed reason.
        banner.load(BidResult.Success(com.solrivia.mobile.ResponseData(requestId = "r")))
        assertEquals("failed: Instance is destroyed", events.last())
    }

    @Test
    @Config(shadows = [FailingPagesWebView::class])
    fun aFailingSceneFallsBackAndAFailingFallbackEndsAsABadCreative() {
        // With one failure the first scene's page fails and a fallback loads, so the listeners
        // still see only "loaded" and "displayed". A sceneError for scene 0 and an event with
        // errorCode 30004 reach the server.
        FailingPagesWebView.failures = 1
        loadedBanner()
        assertEquals("0", adServer.awaitEvent("sceneError")["scene"].toString())
        assertEquals(listOf("loaded", "displayed"), events)
        waitUntil { adServer.events("event").any { it["errorCode"].toString() == "30004" } }
        banner.destroy()
        events.clear()
        // Three queued failures are enough that the fallback fails too, and the banner closes
        // after being shown.
        FailingPagesWebView.failures = 3
        loadedBanner()
        waitUntil { "closed" in events }
        assertEquals(listOf("loaded", "displayed", "closed"), events)

        // A renderer lost before the load's timeout is one error: the timeout adds none.
        val client = AdWebViewClient(100)
        val errors = mutableListOf<String>()
        client.onError = { errors += it }
        val view = AdWebView(activity)
        client.onPageStarted(view, "about:blank", null)
        client.onRenderProcessGone(view, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(1, errors.size)
    }
}
