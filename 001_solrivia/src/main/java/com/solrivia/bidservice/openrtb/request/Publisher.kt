package com.solrivia.bidservice.openrtb.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * OpenRTB Publisher object.
 */
@Serializable
data class Publisher(
    val id: String? = null,
    val name: String? = null,
    val domain: String? = null,
    @SerialName("cat") val categories: List<String>? = null
)
