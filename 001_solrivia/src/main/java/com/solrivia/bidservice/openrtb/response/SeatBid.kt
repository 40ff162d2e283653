/*
 * Holds one seat's bids within an OpenRTB bid response, serialized with kotlinx.serialization.
 */
package com.solrivia.bidservice.openrtb.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field defaults to null, so JSON that lacks any of these keys still decodes.
 */
@Serializable
data class SeatBid(
    @SerialName("bid")
    val bids: List<Bid>? = null,
    val seat: String? = null,
    val group: Int? = null,
    val ext: JsonObject? = null
)
