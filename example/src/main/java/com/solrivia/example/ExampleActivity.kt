/*
 * Runs the SDK walkthrough inside one main-thread coroutine. Each ad's callbacks complete a
 * CompletableDeferred that the coroutine awaits, so the steps run strictly in order: initialize,
 * bid token, flag, banner until closed, interstitial, then rewarded. The two volatile flags are
 * read by a driver thread polling the activity; bannerDisplayed tells it when to tap, and finished
 * tells it when to stop.
 */
package com.solrivia.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.solrivia.mobile.BidTokenParams
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.bannerads.BannerView
import com.solrivia.mobile.interstitialads.InterstitialAd
import com.solrivia.mobile.interstitialads.InterstitialAdBase
import com.solrivia.mobile.rewardedads.RewardedAd
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * A small app: it initializes the SDK, prints what each call gives back, then shows a banner, an
 * interstitial and a rewarded ad and prints their callbacks while the user taps and closes them.
 */
class ExampleActivity : Activity() {
    /**
     * The main dispatcher runs the walkthrough, so it touches the layout and views from the main
     * thread.
     */
    private val scope = MainScope()
    /**
     * Completed by the banner's onClosed; the coroutine waits on it before destroying the banner
     * and moving on to the full-screen ads.
     */
    private val bannerClosed = CompletableDeferred<Unit>()

    /** Set once the banner is on screen, so the user can tap it. */
    @Volatile
    var bannerDisplayed = false
        private set

    /**
     * Set only after the rewarded ad has closed and been destroyed; the runner loops until it
     * turns true.
     */
    @Volatile
    var finished = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = FrameLayout(this)
        setContentView(layout)
        scope.launch {
            val result = SolriviaMobile.initialize(this@ExampleActivity, InitParams("example-app-key"))
            println("initialize: $result, isInitialized=${SolriviaMobile.isInitialized}, VERSION=${SolriviaMobile.VERSION}")
            println("bid token: ${SolriviaMobile.getBidToken(BidTokenParams("banner", 320, 50, "home"))}")
            // getFlag answers through a callback, so a deferred turns that answer into a value the
            // coroutine can await.
            val flag = CompletableDeferred<String?>()
            SolriviaMobile.getFlag("sdkVersion") { flag.complete(it) }
            println("flag sdkVersion: ${flag.await()}")

            val banner = BannerView(this@ExampleActivity).apply {
                onLoaded = { println("banner: onLoaded") }
                onDisplayed = { println("banner: onDisplayed"); bannerDisplayed = true }
                onClicked = { println("banner: onClicked") }
                onClosed = { println("banner: onClosed"); bannerClosed.complete(Unit) }
                onFailed = { println("banner: onFailed $it") }
            }
            layout.addView(banner)
            banner.load(AdSize.BANNER_320x50, LoadParams(placementName = "home")) { println("banner load: $it") }
            // Suspends until the user closes the banner; without it the banner would be destroyed
            // right after load.
            bannerClosed.await()
            banner.destroy()

            showFullScreen("interstitial", InterstitialAd(this@ExampleActivity))
            showFullScreen("rewarded", RewardedAd(this@ExampleActivity).apply { onRewarded = { println("rewarded: onRewarded") } })
            finished = true
        }
    }

    /**
     * Shared by both full-screen formats: it wires the callbacks, loads, waits for onLoaded before
     * show, then waits for onClosed before destroy.
     */
    private suspend fun showFullScreen(name: String, ad: InterstitialAdBase) {
        val loaded = CompletableDeferred<Unit>()
        val closed = CompletableDeferred<Unit>()
        ad.onLoaded = { println("$name: onLoaded"); loaded.complete(Unit) }
        ad.onDisplayed = { println("$name: onDisplayed") }
        ad.onClicked = { println("$name: onClicked") }
        ad.onClosed = { println("$name: onClosed"); closed.complete(Unit) }
        ad.onFailed = { println("$name: onFailed $it") }
        // load also returns a result, which is only printed; showing still waits for onLoaded.
        println("$name load: ${ad.load(LoadParams(placementName = name))}")
        loaded.await()
        ad.show()
        closed.await()
        ad.destroy()
    }

    override fun onDestroy() {
        SolriviaMobile.onDestroy()
        super.onDestroy()
    }
}
