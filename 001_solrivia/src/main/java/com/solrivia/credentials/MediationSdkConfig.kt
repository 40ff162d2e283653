/*
 * Carries platform, plugin, version, bundle and user ID, plus an optional ad ID and user agent.
 */
package com.solrivia.credentials

data class MediationSdkConfig(
    val platform: String,
    val plugin: String,
    val version: String,
    val bundle: String,
    val adId: String? = null,
    val userAgent: String? = null,
    val userId: String
)
