/*
 * Ad attribution hooks: begin and end a view, handle a tap.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.ads.scene.BidExtAak

/**
 * AdAttributionKit interface.
 */
interface AdAttributionKit {
    fun beginView(params: BidExtAak)

    fun endView()

    fun handleTap(params: BidExtAak)
}
