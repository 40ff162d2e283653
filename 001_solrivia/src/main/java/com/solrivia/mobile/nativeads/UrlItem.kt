package com.solrivia.mobile.nativeads

/** A tracking url to deliver; [onDelivered] runs once a request for it succeeds. */
class UrlItem(val url: String, val onDelivered: (() -> Unit)?) {
    var retryTimes: Int = 0
}
