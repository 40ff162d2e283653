package com.solrivia.mobile.eventService.response

import com.solrivia.serialization.json.defaultJson
import kotlinx.serialization.Serializable

/** The event server's answer: the session and token for the next event. */
@Serializable
data class SendEventResponse(
    val sessionId: String?,
    val token: String?,
) {
    companion object {
        fun fromJsonString(json: String): SendEventResponse? =
            runCatching { defaultJson.decodeFromString(serializer(), json) }.getOrNull()

        fun toJsonString(response: SendEventResponse): String = defaultJson.encodeToString(serializer(), response)
    }
}
