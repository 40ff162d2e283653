/*
 * Lists the producers that can tag a log event, each written to JSON as its @SerialName string.
 */
package com.solrivia.mobile.logger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Producer of the event. */
@Serializable
enum class LogSource(val wire: String) {
    @SerialName("js") JS("js"),
    @SerialName("kotlin") KOTLIN("kotlin"),
    @SerialName("admob_adapter") ADMOB_ADAPTER("admob_adapter"),
    @SerialName("gam_adapter") GAM_ADAPTER("gam_adapter"),
    @SerialName("applovin_adapter") APPLOVIN_ADAPTER("applovin_adapter"),
}
