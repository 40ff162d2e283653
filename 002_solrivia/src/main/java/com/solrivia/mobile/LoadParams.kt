/*
 * Holds optional load settings as one serializable value whose fields all default to null.
 */
package com.solrivia.mobile

import kotlin.jvm.JvmOverloads
import kotlinx.serialization.Serializable

/**
 * JvmOverloads lets Java callers pass any leading run of arguments, leaving the rest null.
 */
@Serializable
data class LoadParams @JvmOverloads constructor(
    val bidFloor: Double? = null,
    val placementName: String? = null,
    val testMode: Boolean? = null,
    val testGaid: String? = null,
    val userId: String? = null,
    val age: Int? = null,
    val gender: String? = null,
)
