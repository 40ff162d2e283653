package com.solrivia.mobile.ads.scene

import kotlinx.serialization.Serializable

/**
 * Bid ext extension for AAK support
 */
@Serializable
data class BidExtAak(val jws: String? = null)
