/*
 * A no-argument function object that dismisses the wrapped banner view when invoked.
 */
package com.solrivia.mobile.bannerads

internal class DismissCallback(private val bannerView: BannerView) : () -> Unit {
    override fun invoke() = bannerView.dismiss()
}
