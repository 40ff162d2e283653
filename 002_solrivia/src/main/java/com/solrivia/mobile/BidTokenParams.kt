package com.solrivia.mobile

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmOverloads

/**
 * Defaults and JvmOverloads let Java callers omit trailing arguments.
 */
@Serializable
data class BidTokenParams @JvmOverloads constructor(
    val format: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val placementID: String = ""
)
