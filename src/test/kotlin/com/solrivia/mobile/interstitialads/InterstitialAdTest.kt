/*
 * Tests InterstitialAd and RewardedAd through their shared InterstitialAdBase, with
 * PageLoadingWebView shadowing WebView. loaded initializes the SDK against the application, wires
 * every listener into events and waits for "loaded". show calls ad.show and captures the intent
 * for InterstitialAdActivity that the SDK starts. It then builds that activity with Robolectric,
 * because started activities are only recorded here, not run. close clicks the Close template,
 * waits for the activity to finish, drives it through pause, stop and destroy, and then waits for
 * "closed".
 */
package com.solrivia.mobile.interstitialads

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solrivia.example.PageLoadingWebView
import com.solrivia.mobile.AdServer
import com.solrivia.mobile.BidResult
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.ads.AdWebView
import com.solrivia.mobile.ads.MraidJsInterface
import com.solrivia.mobile.ads.SolriviaJsInterface
import com.solrivia.mobile.bannerads.FailingPagesWebView
import com.solrivia.mobile.onMain
import com.solrivia.mobile.rewardedads.RewardedAd
import com.solrivia.mobile.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageLoadingWebView::class])
class InterstitialAdTest {
    private val adServer = AdServer()
    private val events = mutableListOf<String>()
    /**
     * The ad is kept so that tearDown destroys whichever ad a test created.
     */
    private var ad: InterstitialAdBase? = null
    private lateinit var shown: ActivityController<InterstitialAdActivity>

    @After
    fun tearDown() {
        // shown exists only if a test called show, and close may already have destroyed it.
        if (::shown.isInitialized && !shown.get().isDestroyed) shown.pause().stop().destroy()
        ad?.destroy()
        SolriviaMobile.onDestroy()
    }

    private fun <T : InterstitialAdBase> loaded(newAd: T): T {
        onMain { SolriviaMobile.initialize(RuntimeEnvironment.getApplication(), InitParams("KEY")) }
        ad = newAd.apply {
            onLoaded = { events += "loaded" }
            onDisplayed = { events += "displayed" }
            onClicked = { events += "clicked" }
            onClosed = { events += "closed" }
            onFailed = { events += "failed: $it" }
        }
        val result = onMain { newAd.load() }
        // Interstitial success carries the server's requestId in responseInfo, and the "req-"
        // prefix shows the response was used.
        assertTrue(result.toString(), (result as InterstitialLoadSuccess).responseInfo.requestId!!.startsWith("req-"))
        waitUntil { "loaded" in events }
        return newAd
    }

    // The SDK starts its activity; the host then runs it.
    private fun show(ad: InterstitialAdBase): InterstitialAdActivity {
        val host = shadowOf(RuntimeEnvironment.getApplication())
        ad.show()
        var intent: Intent? = null
        // Intents are filtered by class name, so a URL intent queued earlier cannot be mistaken
        // for the ad activity.
        waitUntil { host.nextStartedActivity?.takeIf { it.component?.className == InterstitialAdActivity::class.java.name }?.also { intent = it } != null }
        // setup runs the activity through create, start and resume with the SDK's own intent.
        shown = Robolectric.buildActivity(InterstitialAdActivity::class.java, intent).setup()
        waitUntil { "displayed" in events }
        return shown.get()
    }

    /**
     * Flattens the tree depth-first, listing each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun webView(activity: Activity) = views(activity.window.decorView).filterIsInstance<AdWebView>().first()

    private fun closeButton(activity: Activity) = views(activity.window.decorView).first { it is TextView && it.text == "Close" }

    private fun close(activity: Activity) {
        closeButton(activity).performClick()
        waitUntil { activity.isFinishing }
        // Robolectric does not end a finishing activity by itself, so its lifecycle is driven to
        // destroy here.
        shown.pause().stop().destroy()
        waitUntil { "closed" in events }
    }

    @Test
    fun loadShowAndCloseReportEachStepOnce() {
        val activity = show(loaded(InterstitialAd(RuntimeEnvironment.getApplication())))
        // The content root's first child is the InterstitialView.
        assertTrue(activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) is InterstitialView)
        adServer.awaitEvent("adDisplay")
        close(activity)
        assertEquals(listOf("loaded", "displayed", "closed"), events)
        assertEquals("0", adServer.awaitEvent("sceneElementClick")["element"].toString())
        adServer.awaitEvent("adClose")
    }

    @Test
    fun theAdChoicesBadgeOpensItsUrl() {
        val activity = show(loaded(InterstitialAd(RuntimeEnvironment.getApplication())))
        views(activity.window.decorView).first { it is TextView && it.text == "i" }.performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.startsWith("https://ortb.example/adchoices"))
        close(activity)
    }

    @Test
    fun loadBeforeInitializeAndShowBeforeLoadFail() {
        val early = InterstitialAd(RuntimeEnvironment.getApplication()).also { ad = it }
        // A load before initialize fails, and a show before any successful load reports "not
        // loaded" through onFailed.
        assertEquals(InterstitialLoadFailure("Solrivia SDK not initialized"), onMain { early.load() })
        early.onFailed = { events += "failed: $it" }
        early.show()
        waitUntil { events.isNotEmpty() }
        assertEquals(listOf("failed: not loaded"), events)
    }

    @Test
    fun theCreativeClicksSwitchesScenesAndSetsOrientation() {
        val activity = show(loaded(InterstitialAd(RuntimeEnvironment.getApplication())))
        val first = webView(activity)
        first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        @Suppress("DEPRECATION")
        shadowOf(first).webViewClient.shouldOverrideUrlLoading(first, "https://ortb.example/click")
        waitUntil { "clicked" in events }
        assertEquals("https://ortb.example/click", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        adServer.awaitEvent("sceneClick")
        adServer.awaitEvent("adClick")

        val mraid = shadowOf(first).getJavascriptInterface("jsBridge") as MraidJsInterface
        // A forced landscape orientation from the creative sets the activity's requested
        // orientation.
        mraid.onOrientationPropertiesChanged("""{"allowOrientationChange":false,"forceOrientation":"landscape"}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        val bridge = shadowOf(first).getJavascriptInterface("solriviaBridge") as SolriviaJsInterface
        bridge.switchScene(1)
        waitUntil { webView(activity) !== first }
        assertNotSame(first, webView(activity))
        bridge.sendCommand("switchScene", "0")
        waitUntil { webView(activity) === first }

        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    @Config(shadows = [FailingPagesWebView::class])
    fun aSceneLoadErrorReachesTheBundle() {
        FailingPagesWebView.failures = 1
        loaded(InterstitialAd(RuntimeEnvironment.getApplication()))
        assertEquals("0", adServer.awaitEvent("sceneError")["scene"].toString())
    }

    @Test
    fun rewardedAdRewardsThenCloses() {
        val rewarded = loaded(RewardedAd(RuntimeEnvironment.getApplication()))
        rewarded.onRewarded = { events += "rewarded" }
        // The request params are searched as text, and the rewarded ad must request with rewarded
        // set to true.
        assertEquals("true", adServer.awaitEvent("request")["params"].toString().let { Regex("\"rewarded\":(\\w+)").find(it)!!.groupValues[1] })
        close(show(rewarded))
        // The reward arrives after display and before close.
        assertEquals(listOf("loaded", "displayed", "rewarded", "closed"), events)
    }

    @Test
    fun aWonBidShowsLaterAndNoLoadIsTakenWhileShowing() {
        val interstitial = loaded(InterstitialAd(RuntimeEnvironment.getApplication()))
        val bid = onMain { interstitial.bid() } as BidResult.Success
        bid.notifyWin()
        adServer.awaitEvent("bidWin")
        events.clear()
        interstitial.load(bid)
        waitUntil { "loaded" in events }
        val activity = show(interstitial)
        // While the ad is showing, loading another won bid fails with the message waited for
        // below.
        val next = onMain { interstitial.bid() } as BidResult.Success
        interstitial.load(next)
        waitUntil { "failed: Load failure: an ad is currently showing" in events }
        close(activity)
    }

    @Test
    fun destroyIsIdempotentAndTellsTheBundleFirst() {
        val interstitial = loaded(InterstitialAd(RuntimeEnvironment.getApplication()))
        interstitial.destroy()
        interstitial.destroy()
        // The second destroy is harmless, the destroy event reaches the server, and a later bid
        // reports the instance as destroyed.
        adServer.awaitEvent("destroy")
        assertEquals(BidResult.Failure("Instance is destroyed"), onMain { interstitial.bid() })
    }
}
