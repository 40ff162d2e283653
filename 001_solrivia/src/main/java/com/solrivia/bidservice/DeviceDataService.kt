package com.solrivia.bidservice

/** Device data for requests; the screen size in dp. */
interface DeviceDataService {
    suspend fun getDeviceData(): DeviceData
    fun getScreenVirtualWidthAndHeight(): Pair<Int, Int>
}
