/*
 * Serializable holder for an optional click target under the serial name click_target, null when
 * missing.
 */
package com.solrivia.bidservice.openrtb.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Solrivia(
    @SerialName("click_target") val clickTarget: String? = null
)
