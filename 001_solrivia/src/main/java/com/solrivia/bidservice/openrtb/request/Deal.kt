package com.solrivia.bidservice.openrtb.request

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** OpenRTB deal of a private marketplace. */
@Serializable
data class Deal(
    val id: String? = null,
    val bidfloor: Double? = null,
    val bidfloorcur: String? = null,
    val at: Int? = null,
    val wseat: List<String>? = null,
    val wadomain: List<String>? = null,
    val ext: JsonObject? = null,
)
