/*
 * Builds the interstitial's ad view on the base AdView with the full-screen flag and the plain
 * MRAID bridge, and offers two hooks: one run each time the view attaches to a window, one routed
 * to the bridge.
 */
package com.solrivia.mobile.interstitialads

import android.content.Context
import com.solrivia.mobile.ads.AdView
import com.solrivia.mobile.ads.BaseMraidJsInterface
import com.solrivia.mobile.ads.WebViewChannel
import com.solrivia.mobile.ads.mraid.OrientationProperties
import com.solrivia.mobile.ads.scene.WebViewScene

/** A full-screen scene: reports when it is shown and forwards the creative's MRAID orientation. */
internal class InterstitialView(
    context: Context,
    scene: WebViewScene,
    webViewChannel: WebViewChannel,
) : AdView(context, scene, webViewChannel, isInterstitial = true, mraidFactory = ::BaseMraidJsInterface) {

    var onDisplayed: (() -> Unit)? = null

    /**
     * Has no backing field, so reads and writes go straight to mraid's own callback.
     */
    var onOrientationPropertiesChange: ((OrientationProperties) -> Unit)?
        get() = mraid.onOrientationPropertiesChange
        set(value) {
            mraid.onOrientationPropertiesChange = value
        }

    /**
     * Runs after the base attach, so the view is set up before onDisplayed runs.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onDisplayed?.invoke()
    }
}
