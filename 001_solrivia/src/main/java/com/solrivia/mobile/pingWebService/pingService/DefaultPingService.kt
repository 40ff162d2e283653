/*
 * Adapts the ping web service's result to a plain PingEventResponse.
 */
package com.solrivia.mobile.pingWebService.pingService

import com.solrivia.credentials.WebServiceFailure
import com.solrivia.credentials.WebServiceSuccess
import com.solrivia.mobile.pingWebService.PingEventWebService
import com.solrivia.mobile.pingWebService.response.PingEventResponse
import javax.inject.Inject

/** A failed ping answers no IP, so the scheduler tries the other protocol. */
class DefaultPingService @Inject constructor(
    private val pingEventWebService: PingEventWebService,
) : PingService {
    /**
     * On failure the error is dropped and an empty response with a null ip is returned, so callers
     * need only check whether ip is null.
     */
    override suspend fun pingEvent(ipv4: Boolean): PingEventResponse =
        when (val result = pingEventWebService.pingEvent(ipv4)) {
            is WebServiceSuccess -> result.response
            is WebServiceFailure -> PingEventResponse()
        }
}
