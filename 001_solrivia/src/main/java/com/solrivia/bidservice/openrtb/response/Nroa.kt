/*
 * Serializable holder for one optional erid string, which is null when the input omits it.
 */
package com.solrivia.bidservice.openrtb.response

import kotlinx.serialization.Serializable

@Serializable
data class Nroa(val erid: String? = null)
