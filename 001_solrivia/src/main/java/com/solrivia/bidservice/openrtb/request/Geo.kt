package com.solrivia.bidservice.openrtb.request

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** OpenRTB location. */
@Serializable
data class Geo(
    val lat: Double? = null,
    val lon: Double? = null,
    val type: Int? = null,
    val country: String? = null,
    val region: String? = null,
    val city: String? = null,
    val zip: String? = null,
    val utcoffset: Int? = null,
    val ext: JsonObject? = null,
)
