/*
 * Drives ExampleActivity end to end without a device. A loop advances the main looper in 10 ms
 * steps and, between steps, acts as the user whenever the activity's flags or a newly started
 * activity call for it. The banner is tapped once and closed, and each full-screen ad activity is
 * built from its intent and closed. The loop stops when the example finishes or after 60 seconds.
 */
package com.solrivia.example

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Starts [ExampleActivity] under Robolectric, the host, and runs its main looper until it is
 * done. It plays the user: a tap on the banner's link, then on its close button; it runs each
 * full-screen ad's activity that the SDK starts and closes it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageLoadingWebView::class])
class RunExample {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val activity = controller.get()
        val deadline = System.currentTimeMillis() + 60_000
        var bannerTapped = false
        var fullScreen: ActivityController<Activity>? = null
        while (!activity.finished && System.currentTimeMillis() < deadline) {
            // idleFor runs main-looper work due within 10 ms; the sleep gives background threads
            // time between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
            // bannerTapped keeps the banner from being tapped and closed a second time on later
            // iterations.
            if (activity.bannerDisplayed && !bannerTapped) {
                bannerTapped = true
                // The banner's WebView is found by walking the decor view; its link is tapped
                // before the close button is clicked.
                tapLink(views(activity.window.decorView).filterIsInstance<WebView>().first())
                views(activity.window.decorView).first { it is TextView && it.text == "Close" }.performClick()
            }
            // nextStartedActivity takes one started intent per pass; only the ad activity is acted
            // on, and any other is dropped.
            val started = shadowOf(activity.application).nextStartedActivity
            if (started?.component?.className?.endsWith("InterstitialAdActivity") == true) {
                @Suppress("UNCHECKED_CAST")
                fullScreen = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup()
                views(fullScreen.get().window.decorView).first { it is TextView && it.text == "Close" }.performClick()
            }
            // Once the ad activity is finishing after its close, it is torn down, so the next
            // full-screen ad starts from a fresh controller.
            fullScreen?.takeIf { it.get().isFinishing }?.let {
                it.pause().stop().destroy()
                fullScreen = null
            }
        }
        controller.pause().stop().destroy()
        check(activity.finished) { "the example did not finish" }
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    // A finger on the page, then the navigation its link starts.
    @Suppress("DEPRECATION")
    private fun tapLink(webView: WebView) {
        val page = shadowOf(webView).lastLoadDataWithBaseURL.data
        // The link comes from the HTML loaded into the page, because no JavaScript runs to report
        // it.
        val link = Regex("href=\"([^\"]+)\"").find(page)!!.groupValues[1]
        // ACTION_DOWN is sent first, so the page sees a touch before the navigation is handed to
        // its client.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link)
    }
}
