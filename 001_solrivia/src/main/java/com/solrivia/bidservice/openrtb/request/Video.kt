/*
 * Models the OpenRTB video object of a bid request for kotlinx.serialization, with @SerialName
 * mapping each Kotlin name to its shorter JSON key and defaults that describe a linear,
 * full-screen interstitial video.
 */
package com.solrivia.bidservice.openrtb.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable, and fields left at their defaults reach the JSON only if the Json
 * configuration encodes defaults.
 */
@Serializable
data class Video(
    val mimes: List<String>? = MIMES_VIDEO_SUPPORTED,
    @SerialName("minduration")
    val minDuration: Int? = null,
    @SerialName("maxduration")
    val maxDuration: Int? = null,
    @SerialName("playbackend")
    val playBackend: Int? = PLAY_BACKEND_VIDEO_INTERSTITIAL,
    val protocols: List<Int>? = listOf(PROTOCOL_VAST_20, PROTOCOL_VAST_20_WRAPPER),
    @SerialName("w")
    val width: Int? = null,
    @SerialName("h")
    val height: Int? = null,
    @SerialName("startdelay")
    val startDelay: Int? = null,
    val linearity: Int? = LINEARITY_VIDEO_LINEAR,
    @SerialName("minbitrate")
    val minBitrate: Int? = null,
    @SerialName("maxbitrate")
    val maxBitrate: Int? = null,
    val placement: Int? = PLACEMENT_INTERSTITIAL,
    @SerialName("playbackmethod")
    val playbackMethod: List<Int>? = null,
    val delivery: List<Int>? = listOf(DELIVERY_VIDEO_DOWNLOAD),
    val api: List<Int>? = null,
    val pos: Int? = POSITION_FULLSCREEN,
) {
    /**
     * These constants supply the constructor defaults, so a Video built with no arguments already
     * carries the interstitial settings.
     */
    companion object {
        const val PLAY_BACKEND_VIDEO_INTERSTITIAL = 2

        const val PROTOCOL_VAST_20 = 2
        const val PROTOCOL_VAST_20_WRAPPER = 5

        const val LINEARITY_VIDEO_LINEAR = 1

        // interstitial
        const val PLACEMENT_INTERSTITIAL = 5

        const val DELIVERY_VIDEO_DOWNLOAD = 3

        const val POSITION_FULLSCREEN = 7

        /**
         * Each Video built without mimes shares this one list instance.
         */
        val MIMES_VIDEO_SUPPORTED = listOf(
            "video/mp4",
            "video/3gpp",
            "video/webm",
            "video/mkv",
        )
    }
}
