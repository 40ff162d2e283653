/*
 * A serializable width and height pair for an ad placement, with common banner sizes kept as
 * shared constants.
 */
package com.solrivia.mobile.ads

import kotlinx.serialization.Serializable

/**
 * Ad placement size.
 */
@Serializable
data class AdSize(
    /** Placement width. */
    val width: Int,
    /** Placement height. */
    val height: Int,
) {
    companion object {
        /**
         * Because AdSize is a data class, an AdSize(320, 50) built anywhere else equals this
         * constant.
         */
        val BANNER_320x50: AdSize = AdSize(320, 50)
        val BANNER_300x250: AdSize = AdSize(300, 250)
        val BANNER_468x60: AdSize = AdSize(468, 60)
        val BANNER_320x100: AdSize = AdSize(320, 100)
        val BANNER_728x90: AdSize = AdSize(728, 90)
        val BANNER_160x600: AdSize = AdSize(160, 600)
    }
}
