/*
 * Serializable environment values where each field has a default, so decoding tolerates missing
 * keys.
 */
package com.solrivia.mobile.ads.mraid

import kotlinx.serialization.Serializable

@Serializable
data class MraidEnv(
    val appId: String? = "",
    val ifa: String? = "",
    val limitAdTracking: Boolean? = false,
    val coppa: Boolean? = false,
)
