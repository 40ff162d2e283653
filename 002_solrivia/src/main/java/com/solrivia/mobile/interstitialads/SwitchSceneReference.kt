package com.solrivia.mobile.interstitialads

/**
 * Bound-method reference that forwards scene switches to
 * [InterstitialAdBase.switchScene].
 */
internal class SwitchSceneReference(
    private val receiver: InterstitialAdBase,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Passes the index through unchanged, with no range check here.
        receiver.switchScene(index)
    }
}
