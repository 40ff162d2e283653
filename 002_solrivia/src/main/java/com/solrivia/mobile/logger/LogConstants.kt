/*
 * Fixed log endpoint, plus a timeout where 3000L means three seconds.
 */
package com.solrivia.mobile.logger

internal object LogConstants {
    const val LOGS_URL = "https://sdklog.adsdk.example/sdklog"
    const val TIMEOUT_MS = 3000L
}
