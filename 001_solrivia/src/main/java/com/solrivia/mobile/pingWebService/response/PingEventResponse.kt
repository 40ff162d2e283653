package com.solrivia.mobile.pingWebService.response

import kotlinx.serialization.Serializable

/** A ping server's answer: the public IP it saw. */
@Serializable
data class PingEventResponse(val ip: String? = null)
