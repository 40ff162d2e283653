package com.solrivia.credentials

import kotlinx.serialization.Serializable

/** One SDK log: an error code, the session it belongs to and a message. */
@Serializable
data class SdkLog(
    val error: Error? = null,
    val sessionId: String? = null,
    val msg: String? = null,
) {
    @Serializable
    data class Error(val code: Int)
}
