/*
 * Serializable holder whose four fields all default to null, so missing keys decode.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.Serializable

@Serializable
data class Fidelity(
    val fidelity: Int? = null,
    val nonce: String? = null,
    val timestamp: String? = null,
    val signature: String? = null,
)
