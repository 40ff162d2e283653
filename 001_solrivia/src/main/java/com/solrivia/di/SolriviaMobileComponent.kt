/*
 * Dagger component built from the Context and SdkPlugin passed to its factory. It fills
 * CredentialsInitialization's injected members and hands out the event service and the ping
 * scheduler, with one instance of each @Singleton binding per component.
 */
package com.solrivia.di

import android.content.Context
import com.solrivia.mobile.CredentialsInitialization
import com.solrivia.mobile.SdkPlugin
import com.solrivia.mobile.eventService.eventService.EventService
import com.solrivia.mobile.pingScheduler.PingScheduler
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton

/** The services of the credentials SDK, for one application context and plugin. */
@Singleton
@Component(modules = [SolriviaMobileModule::class])
interface SolriviaMobileComponent {
    fun inject(initialization: CredentialsInitialization)

    fun eventService(): EventService

    fun pingScheduler(): PingScheduler

    @Component.Factory
    interface Factory {
        /**
         * Both arguments become bindings that any service in the graph can request.
         */
        fun create(@BindsInstance context: Context, @BindsInstance sdkPlugin: SdkPlugin): SolriviaMobileComponent
    }
}
