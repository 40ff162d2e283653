package com.solrivia.bidservice

/** One snapshot of the device, with the IAB privacy signals the app has stored. */
data class DeviceData(
    val density: Float,
    val width: Int,
    val height: Int,
    val make: String?,
    val model: String?,
    val hw: String?,
    val os: String,
    val osVersion: String?,
    val language: String?,
    val userAgent: String?,
    val mccMnc: String?,
    val carrier: String?,
    val connection: Int?,
    val advertisingId: String?,
    val limitAdTracking: Boolean?,
    val selectedIpLastRefreshTimestamp: Long?,
    val usPrivacyString: String?,
    val gdprApplies: Int?,
    val tcfConsentString: String?,
    val tcfPurposeConsents: String?,
    val gppString: String?,
    val gppSectionIds: List<Int>?,
)
