package com.solrivia.credentials

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The credentials server's answer: the ad networks of each format, and the device's public IPs. */
@Serializable
data class CredentialsResponse(
    val bannerAdFormatConfig: AdFormatConfig? = null,
    val interstitialAdFormatConfig: AdFormatConfig? = null,
    val rewardAdFormatConfig: AdFormatConfig? = null,
    val ipv4: String? = null,
    val ipv6: String? = null,
)

/** The ad networks of one format, and the session the server opened for it. */
@Serializable
data class AdFormatConfig(
    val adNetworksConfigs: List<AdNetworkConfig>? = null,
    val sessionId: String? = null,
) {
    fun generateSessionId(): String? = sessionId
}

/** One ad network: its fee share ([cpv]) and its credentials, such as `bidfloor`. */
@Serializable
data class AdNetworkConfig(
    val cpv: Double? = null,
    val credentials: JsonObject? = null,
)
