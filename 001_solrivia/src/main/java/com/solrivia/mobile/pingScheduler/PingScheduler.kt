/*
 * Contract for a periodic IP ping loop with start, stop and teardown.
 */
package com.solrivia.mobile.pingScheduler

interface PingScheduler {
    fun start(onIpUpdated: (String) -> Unit)
    fun stop()
    fun clear()
}
