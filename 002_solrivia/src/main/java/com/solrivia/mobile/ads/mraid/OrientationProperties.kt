package com.solrivia.mobile.ads.mraid

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * MRAID Orientation Properties
 */
@Serializable
data class OrientationProperties(
    /**
     * Whether the ad can rotate
     * Default is true
     */
    val allowOrientationChange: Boolean? = true,

    /**
     * Locks orientation to a specific direction
     * Required parameter
     */
    val forceOrientation: Orientation
) {
    /**
     * Allowed orientation values
     */
    enum class Orientation {
        @SerialName("portrait")
        PORTRAIT,

        @SerialName("landscape")
        LANDSCAPE,

        /**
         * An unlisted string fails decoding rather than falling back to NONE.
         */
        @SerialName("none")
        NONE
    }
}
