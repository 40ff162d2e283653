package com.solrivia.mobile.lastRefreshIpTimestampHolder

import javax.inject.Inject
import javax.inject.Singleton

/**
 * When the public IP was last refreshed. One instance is shared, so the time the ping scheduler
 * marks is the one device data reports.
 */
@Singleton
class LastRefreshIpTimestampHolder @Inject constructor() {
    @Volatile
    private var lastRefreshMillis: Long? = null

    fun update() {
        lastRefreshMillis = System.currentTimeMillis()
    }

    /** The last refresh time in epoch milliseconds, or null before the first refresh. */
    fun getLastRefreshTimeMillis(): Long? = lastRefreshMillis
}
