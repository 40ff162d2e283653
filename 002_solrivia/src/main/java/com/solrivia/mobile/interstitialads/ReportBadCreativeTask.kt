/*
 * Holds one error string and passes it to InterstitialAdBase.reportBadCreative when execute runs.
 */
package com.solrivia.mobile.interstitialads

/** Thin wrapper forwarding to [InterstitialAdBase.reportBadCreative]. */
internal class ReportBadCreativeTask(
    private val base: InterstitialAdBase,
    private val error: String,
) {
    suspend fun execute() {
        base.reportBadCreative(error)
    }
}
