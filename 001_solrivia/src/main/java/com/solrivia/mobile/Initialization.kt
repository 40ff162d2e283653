package com.solrivia.mobile

import android.content.Context
import com.solrivia.bidservice.AdFormat
import com.solrivia.credentials.CredentialsResponse
import com.solrivia.credentials.CredentialsService
import com.solrivia.credentials.EventNames
import com.solrivia.credentials.LogService
import com.solrivia.credentials.SdkLog
import com.solrivia.di.SolriviaMobileComponent
import com.solrivia.di.DaggerSolriviaMobileComponent
import com.solrivia.mobile.credentialsHolder.CredentialsHolder
import java.util.UUID
import javax.inject.Inject

class CredentialsInitialization(context: Context, sdkPlugin: SdkPlugin = SdkPlugin.ANDROID) {

    /**
     * Builds a new component each time; the application context is used so the component does not
     * hold on to a short-lived context such as an Activity.
     */
    init {
        val component = DaggerSolriviaMobileComponent
            .factory()
            .create(context.applicationContext, sdkPlugin)
        // Fills the @Inject fields below, so they are usable as soon as the constructor returns.
        component.inject(this)
        // Each new instance replaces the shared component.
        solriviaMobileComponent = component
    }

    @Inject
    lateinit var credentialsService: CredentialsService

    @Inject
    lateinit var logService: LogService

    /**
     * Loads credentials for all ad formats.
     * Returns CredentialsSuccess with the loaded response or CredentialsFailure with the error.
     * Sends a start error log when the banner, interstitial and rewarded networks are all empty.
     */
    suspend fun loadCredentials(): CredentialsResult {
        val formats = arrayOf(AdFormat.BANNER, AdFormat.INTERSTITIAL, AdFormat.REWARDED, AdFormat.NATIVE)
        return when (val result = credentialsService.loadCredentials(formats)) {
            is com.solrivia.credentials.CredentialsSuccess -> {
                val response = result.credentialsResponse
                CredentialsHolder.credentialsResponse = response
                // The IP refresh writes into the stored response, so it starts once there is one.
                solriviaMobileComponent?.pingScheduler()?.start(CredentialsHolder::updateIp)
                // Falls back to a random UUID when there is no banner config.
                val sessionId = response.bannerAdFormatConfig?.generateSessionId()
                    ?: UUID.randomUUID().toString()

                // Stays null when the banner config or its network list is absent; null is not
                // true, so no log is sent then.
                val bannerNetworksEmpty = response.bannerAdFormatConfig?.adNetworksConfigs?.isEmpty()
                // An absent config counts as non-empty here.
                val interstitialNetworksEmpty = response.interstitialAdFormatConfig?.adNetworksConfigs?.isEmpty() ?: false
                val rewardNetworksEmpty = response.rewardAdFormatConfig?.adNetworksConfigs?.isEmpty() ?: false

                if (bannerNetworksEmpty == true && interstitialNetworksEmpty && rewardNetworksEmpty) {
                    logService.send(
                        SdkLog(
                            error = SdkLog.Error(LogService.ERROR_PROVIDER_EMPTY_QUEUE),
                            sessionId = sessionId,
                            msg = EventNames.START.value
                        )
                    )
                }
                CredentialsSuccess(response)
            }
            is com.solrivia.credentials.CredentialsFailure -> CredentialsFailure(result.error)
        }
    }

    sealed class CredentialsResult

    data class CredentialsSuccess(val credentialsResponse: CredentialsResponse) : CredentialsResult()

    data class CredentialsFailure(val error: String) : CredentialsResult()

    companion object {
        var solriviaMobileComponent: SolriviaMobileComponent? = null
    }
}
