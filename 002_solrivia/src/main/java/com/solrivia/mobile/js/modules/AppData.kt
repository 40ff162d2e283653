/*
 * Holds the app version, bundle, SDK version, key and SKAdNetwork ids that are serialized to JSON
 * for the JS side.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.SDK_VERSION
import kotlinx.serialization.Serializable

@Serializable
data class AppData(
    val version: String? = null,
    val bundle: String? = null,
    val sdkVersion: String = SDK_VERSION,
    val key: String = "",
    /**
     * SKAdNetwork ids
     */
    val skadnetIDList: List<String> = emptyList()
)
