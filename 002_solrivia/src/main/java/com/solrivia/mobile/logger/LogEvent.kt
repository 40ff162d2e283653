package com.solrivia.mobile.logger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Shared JSON codec: omits nulls and default values when encoding. */
val loggerJson = Json {
    // Null properties are left out of the encoded payload, and missing nullable fields decode as
    // null.
    explicitNulls = false
    encodeDefaults = false
}

/**
 * Single log event for observability.
 * `source`, `event_name` and `timestamp` are always present.
 * Optional fields include: `app_key`, `bundle`, `os`, `osv`, `ifa`, `unique_id`, `displaymanagerver`,
 * `app_version`, `bid_id`, `request_id`, `opportunity_id`, `placement`, `duration`, `url`, `ipv4`, `ipv6`,
 * `error_code`, `error`, `message`.
 */
@Serializable
data class LogEvent(
    val source: LogSource,
    @SerialName("event_name") val eventName: String,
    val timestamp: Long,

    // Optional metadata
    @SerialName("app_key") val appKey: String? = null,
    val bundle: String? = null,
    val os: String? = null,
    val osv: String? = null,
    val ifa: String? = null,
    @SerialName("unique_id") val uniqueId: String? = null,
    @SerialName("displaymanagerver") val displayManagerVer: String? = null,
    @SerialName("app_version") val appVersion: String? = null,
    @SerialName("bid_id") val bidId: String? = null,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("opportunity_id") val opportunityId: String? = null,
    val placement: String? = null,
    val duration: Long? = null,
    val url: String? = null,
    val ipv4: String? = null,
    val ipv6: String? = null,

    // Error
    @SerialName("error_code") val errorCode: Int? = null,
    val error: String? = null,
    val message: String? = null
)
