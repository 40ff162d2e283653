/*
 * Derives bid floors and checks winning prices against them. A floor comes from an "ecpm" segment
 * of the placement, else the config's "bidfloor" credential, then is raised by the config's cpv.
 */
@file:JvmName("InitializationKt")

package com.solrivia.mobile

import com.solrivia.bidservice.openrtb.response.BidResponse
import com.solrivia.credentials.AdNetworkConfig
import com.solrivia.mobile.legacy.rendering.networking.DisplayNotifier
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

fun AdNetworkConfig.getBidFloorIncludingFee(
    placement: String?
): Double? {
    val bid = getEcpmFromPlacement(placement) ?: getBidFloor(this)
    // Raises the floor by the fee: a floor of 1.0 with cpv 0.2 gives 1.25; a null cpv leaves it
    // unchanged.
    return bid?.div(1 - (this.cpv ?: 0.0))
}

private fun getBidFloor(adNetworkConfig: AdNetworkConfig): Double? =
    adNetworkConfig.credentials
        ?.let { it["bidfloor"] ?: JsonNull }
        ?.jsonPrimitive
        ?.doubleOrNull

fun getEcpmFromPlacement(placement: String?): Double? {
    if (placement == null) return null
    val placementSplit = placement.split("_")
    // Picks the segment after the first "ecpm" that has one, so "x_ecpm_2.5" gives "2.5".
    val ecpm = placementSplit.indices
        .firstOrNull { idx ->
            placementSplit[idx] == "ecpm" && idx + 1 < placementSplit.size
        }?.let { idx ->
            placementSplit[idx + 1]
        }
    // A non-numeric segment yields null instead of throwing, so the credential floor is used.
    return kotlin.runCatching { ecpm?.toDouble() }.getOrNull()
}

fun BidResponse.isActualPriceSatisfiesBidFloor(
    bidFloor: Double?
): Boolean {
    if (bidFloor == null) return true
    // With no floor, any response passes; a missing winning bid or price fails.
    return getPriceFromBidResponse(this)?.let { it >= bidFloor } ?: false
}

private fun getPriceFromBidResponse(bidResponse: BidResponse): Double? =
    bidResponse.winningBid?.price

fun BidResponse.trackBUrl() {
    this.winningBid?.let {
        // Returns without notifying when bUrl is null; a null price sends an empty string.
        DisplayNotifier(it.bUrl ?: return).notifyDisplay(it.price?.toString() ?: "")
    }
}
