package com.solrivia.mobile.ads

import com.solrivia.mobile.ads.scene.BidExtSkadn
import com.solrivia.mobile.js.modules.StoreKit

/** SKAdNetwork StoreKit is iOS-only; on Android each call does nothing. */
class NoOpStoreKit : StoreKit {
    override fun showOverlay(params: BidExtSkadn) {}
    override fun dismissOverlay() {}
    override fun showProductPage(params: BidExtSkadn) {}
    override fun dismissProductPage() {}
    override fun trackImpression(params: BidExtSkadn) {}
}
