package com.solrivia.mobile

/**
 * Parameters of [SolriviaMobile.initialize]: the app key, plus the privacy params and custom
 * properties sent with every ad request.
 */
data class InitParams @JvmOverloads constructor(
    val key: String,
    val privacyParams: PrivacyParams? = null,
    val customProps: Map<String, String>? = null,
)
