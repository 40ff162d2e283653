package com.solrivia.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.solrivia.mobile.BidTokenParams
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.SolriviaMobile
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** A small app: it initializes the SDK and prints what each call gives back. */
class ExampleActivity : Activity() {
    private val scope = MainScope()

    @Volatile
    var finished = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        scope.launch {
            val result = SolriviaMobile.initialize(this@ExampleActivity, InitParams("example-app-key"))
            println("initialize: $result, isInitialized=${SolriviaMobile.isInitialized}, VERSION=${SolriviaMobile.VERSION}")
            println("bid token: ${SolriviaMobile.getBidToken(BidTokenParams("banner", 320, 50, "home"))}")
            SolriviaMobile.getFlag("sdkVersion") { flag ->
                println("flag sdkVersion: $flag")
                finished = true
            }
        }
    }

    override fun onDestroy() {
        SolriviaMobile.onDestroy()
        super.onDestroy()
    }
}
