/*
 * Supplies device data asynchronously and the screen's virtual width and height synchronously.
 */
package com.solrivia.mobile.ads

interface DeviceDataService {
    suspend fun getDeviceData(): DeviceData
    fun getScreenVirtualWidthAndHeight(): Pair<Int, Int>
}
