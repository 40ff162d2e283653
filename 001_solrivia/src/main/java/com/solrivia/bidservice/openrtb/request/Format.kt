/*
 * Holds an optional width and height, read and written as JSON keys w and h.
 */
package com.solrivia.bidservice.openrtb.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Format(
    @SerialName("w") val width: Int? = null,
    @SerialName("h") val height: Int? = null
)
