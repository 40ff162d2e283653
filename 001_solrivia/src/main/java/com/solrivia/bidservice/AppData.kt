package com.solrivia.bidservice

/**
 * Holds Android App data, as a convenience.
 */
data class AppData(
    val name: String? = null,
    val version: String? = null,
    val bundle: String? = null,
)
