package com.solrivia.mobile.eventService.request

import kotlinx.serialization.Serializable

/** One analytics event, with the session, device and app it comes from. */
@Serializable
data class SendEventRequest(
    val evname: String,
    val sessionId: String?,
    val token: String?,
    val uniqueId: String?,
    val ifa: String?,
    val ipv4: String?,
    val ipv6: String?,
    val utcOffset: String?,
    val bundle: String?,
    val os: String,
    val osv: String?,
    val displayManagerVer: String?,
    val innerIfv: String?,
    val innerAppVer: String?,
    val param: Map<String, String>?,
)
