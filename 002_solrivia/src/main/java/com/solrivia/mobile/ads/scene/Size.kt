package com.solrivia.mobile.ads.scene

import kotlinx.serialization.Serializable

/** A template element's size in dp; a missing side keeps the element's own size. */
@Serializable
data class Size(
    val width: Double? = null,
    val height: Double? = null,
)
