/*
 * Holds a bid request's privacy signals for kotlinx serialization; every field defaults to null,
 * so missing JSON keys decode cleanly.
 */
package com.solrivia.bidservice.openrtb.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Regs(
    val gpp: String? = null,
    @SerialName("gpp_sid") val gppSid: List<Int>? = null,
    val coppa: Int? = null,
    val ext: Ext? = null
) {
    /**
     * Its coppa is kept separately from the outer coppa, and nothing here merges the two.
     */
    @Serializable
    data class Ext(
        val gdpr: Int? = null,
        @SerialName("us_privacy") val usPrivacy: String? = null,
        val coppa: Int? = null
    )
}
