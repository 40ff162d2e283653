/*
 * Gives banner WebViews an MRAID JavaScript bridge that reports an inline placement and ignores
 * expand requests, inheriting every other call from the base interface.
 */
package com.solrivia.mobile.bannerads

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.solrivia.mobile.ads.BaseMraidJsInterface

/**
 * 横幅 MRAID 通道：[expand] 留空、[getPlacementType] 固定返回 `"inline"`。
 */
internal class BannerMraidJsInterface(webView: WebView) : BaseMraidJsInterface(webView) {

    @JavascriptInterface
    override fun getPlacementType(): String = "inline"

    /** 横幅不允许页面扩张：空实现。 */
    @JavascriptInterface
    override fun expand() {}
}
