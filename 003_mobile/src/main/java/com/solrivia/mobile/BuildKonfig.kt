/*
 * Holds fixed build values: version, platform name, JS environment and bundle URLs.
 */
package com.solrivia.mobile

object BuildKonfig {
    val VERSION = "2.2.5"
    val PLATFORM = "android"
    val JS_ENV = "prod"
    val BUNDLE_URL_DEV = "https://sdk.adnetwork.example"
    val BUNDLE_URL = "https://sdk.adnetwork.example"
}
