package com.solrivia.bidservice

import com.solrivia.mobile.PrivacyParams

/**
 * パラメータ情報
 */
data class BidParams(
    /** BidAd Props Ad Format */
    val adFormats: List<AdFormat>,

    /** BidAd Props Rewarded */
    val isRewarded: Boolean = false,

    /** BidAd Props Ad Size */
    val adSize: AdSize? = null,

    /** BidAd Props Bid Floor */
    val bidFloor: Double? = null,

    /** BidAd Props Imp Tag ID */
    val impTagId: String? = null,

    /** BidAd Props Country */
    val countryAlpha3: String? = null,

    /** BidAd Props IP */
    val ip: String? = null,

    /** BidAd Props Publisher ID */
    val publisherId: String? = null,

    /** BidAd Props App Store URL */
    val appStoreUrl: String? = null,

    /** BidAd Props Privacy Params */
    val privacyParams: PrivacyParams? = null,

    /** BidAd Props Test Mode */
    val testMode: Boolean? = null,

    /** BidAd Props Test Creative ID */
    val testCreativeId: Int? = null,

    /** BidAd Props Test GAID */
    val testGaid: String? = null,

    /** BidAd Props User ID */
    val userId: String? = null,

    /** BidAd Props Request Timeout */
    val requestTimeoutMs: Long? = null,

    val ext: Map<String, String>? = null,
) {
    /**
     * 広告フォーマットがVASTまたはINTERSTITIALの場合 => True
     */
    val isInterstitial: Boolean
        get() = adFormats.contains(AdFormat.VAST) || adFormats.contains(AdFormat.INTERSTITIAL)

    /**
     * 広告フォーマットがBANNERまたはINTERSTITIALの場合 => True
     */
    val isBanner: Boolean
        get() = adFormats.contains(AdFormat.BANNER) || adFormats.contains(AdFormat.INTERSTITIAL)

    /**
     * 広告フォーマットがVASTの場合 => True
     */
    val isVideo: Boolean
        get() = adFormats.contains(AdFormat.VAST)

    /**
     * 広告フォーマットが {NATIVE} の場合 => True
     */
    val isNative: Boolean
        get() = adFormats.contains(AdFormat.NATIVE)
}
