/*
 * Holds the app section of an OpenRTB bid request as a kotlinx.serialization JSON model, with
 * nested content and publisher objects.
 */
package com.solrivia.bidservice.openrtb.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property defaults to null, so absent JSON keys still decode; SerialName maps camelCase
 * properties to lowercase keys such as storeurl, and ext stays an untyped JsonObject.
 */
@Serializable
data class App(
    val id: String? = null,
    val name: String? = null,
    val bundle: String? = null,
    val domain: String? = null,
    @SerialName("storeurl")
    val storeUrl: String? = null,
    val cat: List<String>? = null,
    @SerialName("sectioncat")
    val sectionCat: List<String>? = null,
    @SerialName("pagecat")
    val pageCat: List<String>? = null,
    val ver: String? = null,
    @SerialName("privacypolicy")
    val privacyPolicy: Int? = null,
    val paid: Int? = null,
    val keywords: String? = null,
    val content: Content? = null,
    val publisher: Publisher? = null,
    val ext: JsonObject? = null
)
