/*
 * A serializable banner that maps short JSON keys to properties, defaulting position and api from
 * companion constants.
 */
package com.solrivia.bidservice.openrtb.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Banner(
    @SerialName("w") val width: Int? = null,
    @SerialName("h") val height: Int? = null,
    @SerialName("pos") val pos: Int? = POSITION_FULLSCREEN,
    @SerialName("api") val api: List<Int>? = API_MRAID_AND_OM,
    @SerialName("format") val formats: List<Format>? = null
) {
    /**
     * These defaults fill in only when a key or argument is absent; an explicit null stays null.
     */
    companion object {
        const val POSITION_FULLSCREEN = 7
        val API_MRAID_AND_OM = listOf(3, 5, 6, 7)
    }
}
