package com.solrivia.bidservice.openrtb.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Details about the content producer.
 * @property id      Identifier of the producer.
 * @property name    Name of the producer.
 * @property categories Categories of the producer, serialized as `cat`.
 * @property domain  Domain of the producer.
 */
@Serializable
data class Producer(
    val id: String? = null,
    val name: String? = null,
    val domain: String? = null,
    @SerialName("cat") val categories: List<String>? = null,
)
