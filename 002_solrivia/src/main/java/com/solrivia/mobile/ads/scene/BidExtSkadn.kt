/*
 * Holds a bid's skadn extension as a kotlinx.serialization class, mapping lowercase and snake_case
 * JSON keys onto camelCase properties.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so a missing key decodes as null instead of
 * failing. Version, campaign and fidelities use their own names as keys.
 */
@Serializable
data class BidExtSkadn(
    val version: String? = null,
    @SerialName("network") val network: String? = null,
    val campaign: String? = null,
    @SerialName("itunesitem") val itunesItem: String? = null,
    @SerialName("sourceapp") val sourceApp: String? = null,
    @SerialName("sourceidentifier") val sourceIdentifier: String? = null,
    @SerialName("coarse_conversion_value") val coarseConversionValue: String? = null,
    @SerialName("postback_sequence_index") val postbackSequenceIndex: Int? = null,
    @SerialName("productpageid") val productPageId: String? = null,
    val fidelities: List<Fidelity>? = null,
)
