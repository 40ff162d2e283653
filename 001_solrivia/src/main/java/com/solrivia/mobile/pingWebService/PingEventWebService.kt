/*
 * Suspending contract for one ping request, selecting the IPv4 or IPv6 endpoint by flag.
 */
package com.solrivia.mobile.pingWebService

import com.solrivia.credentials.WebServiceResult
import com.solrivia.mobile.pingWebService.response.PingEventResponse

interface PingEventWebService {
    suspend fun pingEvent(ipv4: Boolean): WebServiceResult<PingEventResponse>
}
