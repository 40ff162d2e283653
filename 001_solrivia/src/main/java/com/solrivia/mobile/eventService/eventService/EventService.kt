package com.solrivia.mobile.eventService.eventService

import com.solrivia.mobile.eventService.response.SendEventResponse

/** Sends an analytics event and answers the session and token to use next. */
interface EventService {
    suspend fun sendEvent(eventName: String, params: Map<String, String>?): SendEventResponse
}
