package com.solrivia.mobile

/**
 * Build-time values; VERSION and PLATFORM describe this SDK build.
 */
object BuildKonfig {
    val VERSION = "2.2.4"
    val PLATFORM = "android"
    val JS_ENV = "prod"
    val BUNDLE_URL = "https://bundles.example"
    val BUNDLE_URL_DEV = "https://bundles.example"
}
