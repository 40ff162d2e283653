package com.solrivia.bidservice.openrtb.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Private Marketplace (PMP) wrapper.
 *
 * @property privateAuction Private auction indicator, serialized as `private_auction`.
 * @property deals          List of `Deal` objects of the private marketplace.
 */
@Serializable
data class Pmp(
    @SerialName("private_auction") val privateAuction: Int? = null,
    val deals: List<Deal>? = null
)
