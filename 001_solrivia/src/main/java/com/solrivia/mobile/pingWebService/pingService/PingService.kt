package com.solrivia.mobile.pingWebService.pingService

import com.solrivia.mobile.pingWebService.response.PingEventResponse

/** Asks a ping server for the device's public IP, over IPv4 or IPv6. */
interface PingService {
    suspend fun pingEvent(ipv4: Boolean): PingEventResponse
}
