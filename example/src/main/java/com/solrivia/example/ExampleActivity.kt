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
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * A small app: it initializes the SDK, prints what each call gives back, then shows a banner
 * and prints its callbacks while the user taps the ad and closes it.
 */
class ExampleActivity : Activity() {
    private val scope = MainScope()
    private val bannerClosed = CompletableDeferred<Unit>()

    /** Set once the banner is on screen, so the user can tap it. */
    @Volatile
    var bannerDisplayed = false
        private set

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
            bannerClosed.await()
            banner.destroy()
            finished = true
        }
    }

    override fun onDestroy() {
        SolriviaMobile.onDestroy()
        super.onDestroy()
    }
}
