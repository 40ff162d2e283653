package com.solrivia.mobile.interstitialads

/**
 * Bound-method reference that forwards dismiss calls to
 * [InterstitialAdBase.dismiss].
 */
internal class DismissReference(
    private val receiver: InterstitialAdBase,
) : () -> Unit {
    override fun invoke() {
        // Forwards with no arguments; calling it again dismisses again.
        receiver.dismiss()
    }
}
