package com.solrivia.mobile.js.modules

import com.solrivia.mobile.ads.scene.BidExtSkadn

/**
 * SKAdNetwork StoreKit 接口。
 */
interface StoreKit {
    /** 展示 SKOverlay */
    fun showOverlay(params: BidExtSkadn)

    /** 关闭当前 SKOverlay */
    fun dismissOverlay()

    /** 展示商品页 */
    fun showProductPage(params: BidExtSkadn)

    /** 关闭当前商品页 */
    fun dismissProductPage()

    /** 曝光上报 */
    fun trackImpression(params: BidExtSkadn)
}
