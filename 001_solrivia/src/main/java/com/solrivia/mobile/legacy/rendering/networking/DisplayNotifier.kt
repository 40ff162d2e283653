package com.solrivia.mobile.legacy.rendering.networking

import com.solrivia.mobile.nativeads.InsistentUrlDelivery
import com.solrivia.mobile.nativeads.UrlItem

/** Fires a bid's billing url, with the OpenRTB `${AUCTION_PRICE}` macro set to the price. */
class DisplayNotifier(
    private val url: String,
    private val delivery: InsistentUrlDelivery = InsistentUrlDelivery(),
) {
    fun notifyDisplay(price: String) {
        delivery.deliver(UrlItem(url.replace("\${AUCTION_PRICE}", price), null))
    }
}
