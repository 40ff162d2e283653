package com.solrivia.bidservice.openrtb.request

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** OpenRTB data about the user or content, from one data provider. */
@Serializable
data class Data(
    val id: String? = null,
    val name: String? = null,
    val segment: List<Segment>? = null,
    val ext: JsonObject? = null,
) {
    @Serializable
    data class Segment(val id: String? = null, val name: String? = null, val value: String? = null)
}
