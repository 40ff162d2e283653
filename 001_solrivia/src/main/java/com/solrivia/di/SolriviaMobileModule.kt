/*
 * Tells Dagger which implementation stands behind each SDK interface, and how to build the app
 * data service and the HTTP client. The HTTP client and the ping scheduler are scoped to the
 * component, so every service in one component shares them. The other bindings add no scope of
 * their own.
 */
package com.solrivia.di

import android.content.Context
import com.solrivia.bidservice.AndroidAppDataService
import com.solrivia.bidservice.AndroidDeviceDataService
import com.solrivia.bidservice.AppDataService
import com.solrivia.bidservice.DeviceDataService
import com.solrivia.mobile.eventService.eventService.DefaultEventService
import com.solrivia.mobile.eventService.eventService.EventService
import com.solrivia.mobile.pingScheduler.PingScheduler
import com.solrivia.mobile.pingScheduler.PingSchedulerImpl
import com.solrivia.mobile.pingWebService.PingEventWebService
import com.solrivia.mobile.pingWebService.PingEventWebServiceImpl
import com.solrivia.mobile.pingWebService.pingService.DefaultPingService
import com.solrivia.mobile.pingWebService.pingService.PingService
import com.solrivia.serialization.json.defaultJson
import dagger.Binds
import dagger.Module
import dagger.Provides
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import javax.inject.Singleton

@Module
abstract class SolriviaMobileModule {
    @Binds
    abstract fun deviceDataService(service: AndroidDeviceDataService): DeviceDataService

    @Binds
    abstract fun pingEventWebService(service: PingEventWebServiceImpl): PingEventWebService

    @Binds
    abstract fun pingService(service: DefaultPingService): PingService

    @Binds
    @Singleton
    abstract fun pingScheduler(scheduler: PingSchedulerImpl): PingScheduler

    @Binds
    abstract fun eventService(service: DefaultEventService): EventService

    companion object {
        /** Test seam: the engine the servers are reached through; OkHttp when null. */
        internal var engineForTest: HttpClientEngine? = null

        @Provides
        fun appDataService(context: Context): AppDataService = AndroidAppDataService(context)

        @Provides
        @Singleton
        fun httpClient(): HttpClient {
            // Installs JSON content negotiation with the SDK's defaultJson, the same configuration
            // for the test engine and for OkHttp.
            val config: HttpClientConfig<*>.() -> Unit = { install(ContentNegotiation) { json(defaultJson) } }
            return engineForTest?.let { HttpClient(it, config) } ?: HttpClient(OkHttp, config)
        }
    }
}
