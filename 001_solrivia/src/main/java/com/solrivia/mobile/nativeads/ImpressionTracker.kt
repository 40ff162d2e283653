/*
 * Fires the impression url once the item has stayed visible long enough. Each visible report from
 * the detector adds time, and any hidden report resets it to zero. When delivery succeeds, the
 * callback runs and the detector is detached.
 */
package com.solrivia.mobile.nativeads

class ImpressionTracker(
    private val url: String,
    private val visibilityDetector: VisibilityDetector<*>,
    private val insistentUrlDelivery: InsistentUrlDelivery,
    private val onImpressionTrackerFired: () -> Unit
) {
    private var fired = false
    private var elapsedTime = 0L

    init {
        visibilityDetector.setOnVisibilityChanged(::onVisibilityChanged)
    }

    internal fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            elapsedTime += VISIBILITY_CHECKING_TIME
        } else {
            elapsedTime = 0
        }

        if (elapsedTime >= VISIBLE_TIME_MILLISECONDS) {
            fire()
        }
    }

    private fun fire() {
        // Reports keep arriving until delivery succeeds, so this flag stops the url from being
        // queued again.
        if (fired) return
        insistentUrlDelivery.deliver(UrlItem(url) {
            onImpressionTrackerFired()
            visibilityDetector.setOnVisibilityChanged(null)
        })
        fired = true
    }
}
