package com.solrivia.mobile.ads

import com.solrivia.mobile.ads.scene.BidExtAak
import com.solrivia.mobile.js.modules.AdAttributionKit

/** AdAttributionKit is iOS-only; on Android each call does nothing. */
class NoOpAdAttributionKit : AdAttributionKit {
    override fun beginView(params: BidExtAak) {}
    override fun endView() {}
    override fun handleTap(params: BidExtAak) {}
}
