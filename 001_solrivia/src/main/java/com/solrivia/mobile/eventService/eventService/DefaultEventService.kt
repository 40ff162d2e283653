/*
 * Sends a named event with device, app and session data, and keeps the server's reply as the local
 * session state. sendEvent gathers every field from EventServiceParamsProvider, so the session id
 * and token it sends are the ones saved from the last successful reply. A success carrying a
 * non-empty token is saved and returned. A failed call falls back to the saved reply. With nothing
 * saved, both paths yield a response with null fields.
 */
package com.solrivia.mobile.eventService.eventService

import android.content.Context
import com.solrivia.credentials.Utilities
import com.solrivia.credentials.WebServiceFailure
import com.solrivia.credentials.WebServiceSuccess
import com.solrivia.mobile.eventService.EventServiceParamsProvider
import com.solrivia.mobile.eventService.request.SendEventRequest
import com.solrivia.mobile.eventService.response.SendEventResponse
import com.solrivia.mobile.eventService.sendEventService.SendEventService
import com.solrivia.mobile.legacy.LogUtil
import javax.inject.Inject

class DefaultEventService @Inject constructor(
    context: Context,
    private val sendEventService: SendEventService,
    private val paramsProvider: EventServiceParamsProvider
) : EventService {

    /**
     * Keeping the application context avoids holding on to a shorter-lived context such as an
     * activity.
     */
    private val context: Context = context.applicationContext

    override suspend fun sendEvent(
        eventName: String,
        params: Map<String, String>?
    ): SendEventResponse {
        // sessionId and token each read and parse the saved reply separately.
        val sessionId = paramsProvider.sessionId
        val token = paramsProvider.token
        val uniqueId = paramsProvider.uniqueId
        val ifa = paramsProvider.getIfa()
        val ipv4 = paramsProvider.ipv4
        val ipv6 = paramsProvider.ipv6
        val utcOffset = paramsProvider.utcOffset
        val bundle = paramsProvider.bundle
        val os = paramsProvider.os
        val osv = paramsProvider.getOsv()
        val displayManagerVer = paramsProvider.displayManagerVer
        val ifv = paramsProvider.ifv
        val appVersion = paramsProvider.appVersion

        val sendEventRequest = SendEventRequest(
            evname = eventName,
            sessionId = sessionId,
            token = token,
            uniqueId = uniqueId,
            ifa = ifa,
            ipv4 = ipv4,
            ipv6 = ipv6,
            utcOffset = utcOffset,
            bundle = bundle,
            os = os,
            osv = osv,
            displayManagerVer = displayManagerVer,
            innerIfv = ifv,
            innerAppVer = appVersion,
            param = params
        )

        val result = sendEventService.sendEvent(sendEventRequest)

        return when (result) {
            is WebServiceSuccess -> doOnSuccess(result.response)
            is WebServiceFailure -> doOnError()
        }
    }

    private fun doOnSuccess(response: SendEventResponse): SendEventResponse {
        val token = response.token
        // An empty or missing token leaves the saved reply untouched and returns empty fields,
        // even when an older reply is saved.
        return if (token.isNullOrEmpty()) {
            LogUtil.error("sendEvent error: empty token")
            SendEventResponse(null, null)
        } else {
            Utilities.saveStringLocalData(
                context,
                EVENT_SERVICE_PARAMS,
                SendEventResponse.toJsonString(response)
            )
            response
        }
    }

    private fun doOnError(): SendEventResponse {
        val cachedParams = Utilities.readStringLocalData(context, EVENT_SERVICE_PARAMS)
            ?.let { SendEventResponse.fromJsonString(it) }

        return cachedParams ?: run {
            LogUtil.error("sendEvent error: No params in cache")
            SendEventResponse(null, null)
        }
    }

    companion object {
        /**
         * Must equal the key in EventServiceParamsProvider, or the session data sent would not
         * come from the saved reply.
         */
        private const val EVENT_SERVICE_PARAMS = "eventServiceParams"
    }
}
