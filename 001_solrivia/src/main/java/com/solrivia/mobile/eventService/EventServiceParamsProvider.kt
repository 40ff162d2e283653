/*
 * Gathers the values an event request carries: session id and token from the last event response
 * stored locally, IP addresses from CredentialsHolder, and device, app and time zone data. Nothing
 * is cached here, and each read goes back to its source.
 */
package com.solrivia.mobile.eventService

import android.content.Context
import com.solrivia.bidservice.AppDataService
import com.solrivia.bidservice.DeviceDataService
import com.solrivia.credentials.Utilities
import com.solrivia.mobile.UserIdProvider
import com.solrivia.mobile.credentialsHolder.CredentialsHolder
import com.solrivia.mobile.eventService.response.SendEventResponse
import java.util.TimeZone
import javax.inject.Inject

class EventServiceParamsProvider @Inject constructor(
    private val context: Context,
    private val deviceData: DeviceDataService,
    private val appData: AppDataService
) {
    /**
     * Parses the stored JSON on each access, giving null when nothing is stored or it doesn't
     * parse; the key must match the one DefaultEventService writes.
     */
    val sessionId: String?
        get() = Utilities.readStringLocalData(context, EVENT_SERVICE_PARAMS)?.let {
            SendEventResponse.fromJsonString(it)?.sessionId
        }

    val token: String?
        get() = Utilities.readStringLocalData(context, EVENT_SERVICE_PARAMS)?.let {
            SendEventResponse.fromJsonString(it)?.token
        }

    val uniqueId: String?
        get() = UserIdProvider.getUserId(context)

    suspend fun getIfa(): String? = deviceData.getDeviceData().advertisingId

    /**
     * Null until CredentialsHolder.credentialsResponse is set.
     */
    val ipv4: String?
        get() = CredentialsHolder.credentialsResponse?.ipv4

    val ipv6: String?
        get() = CredentialsHolder.credentialsResponse?.ipv6

    /**
     * rawOffset is in milliseconds without daylight saving, so UTC+2 yields "7200000" all year.
     */
    val utcOffset: String?
        get() = TimeZone.getDefault().rawOffset.toString()

    val bundle: String?
        get() = appData.getAppData().bundle

    val os: String
        get() = "android"

    suspend fun getOsv(): String? = deviceData.getDeviceData().osVersion

    val displayManagerVer: String?
        get() = "1.3.4"

    val ifv: String?
        get() = null

    val appVersion: String?
        get() = appData.getAppData().version

    companion object {
        private const val EVENT_SERVICE_PARAMS = "eventServiceParams"
    }
}
