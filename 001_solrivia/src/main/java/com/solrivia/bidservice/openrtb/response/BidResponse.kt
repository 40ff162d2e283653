package com.solrivia.bidservice.openrtb.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** OpenRTB bid response; the winning bid is the highest-priced bid of all seats. */
@Serializable
data class BidResponse(
    val id: String? = null,
    @SerialName("seatbid") val seatBids: List<SeatBid>? = null,
    @SerialName("bidid") val bidId: String? = null,
    val cur: String? = null,
    val nbr: Int? = null,
    val ext: JsonObject? = null,
) {
    val winningBid: Bid?
        get() = seatBids.orEmpty().flatMap { it.bids.orEmpty() }.maxByOrNull { it.price ?: 0.0 }
}
