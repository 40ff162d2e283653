/*
 * Holds screen, device, operating system, carrier, connection and advertising ID data as one
 * kotlinx-serializable record.
 */
package com.solrivia.mobile.ads

import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, except limitAdTrackingEnabled, which defaults to
 * true, so a record built with no arguments has limitAdTrackingEnabled set to true.
 */
@Serializable
data class DeviceData(
    val pxRatio: Float? = null,
    val width: Int? = null,
    val height: Int? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val hardware: String? = null,
    val os: String? = null,
    val osVersion: String? = null,
    val language: String? = null,
    val userAgent: String? = null,
    val mccMnc: String? = null,
    val carrier: String? = null,
    val connectionType: Int? = null,
    val adId: String? = null,
    val limitAdTrackingEnabled: Boolean? = true,
    val appSetId: String? = null,
    val publisherID : String? = null,
    val attStatus : Int? = null,
    val mediation : String? = null
)
