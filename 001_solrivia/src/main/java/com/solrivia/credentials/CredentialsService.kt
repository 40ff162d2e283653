/*
 * Posts the requested ad formats, the app's package name and the plugin name as JSON to the
 * credentials server, and turns the answer into a CredentialsResult. A 200 answer is decoded into
 * CredentialsSuccess. Any other status, and any exception while sending or decoding, becomes a
 * CredentialsFailure holding a text reason.
 */
package com.solrivia.credentials

import android.content.Context
import com.solrivia.bidservice.AdFormat
import com.solrivia.mobile.SdkPlugin
import com.solrivia.serialization.json.defaultJson
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.serialization.Serializable

/** Loads the ad networks' credentials for the app's ad formats from the credentials server. */
class CredentialsService @Inject constructor(
    private val httpClient: HttpClient,
    private val context: Context,
    private val sdkPlugin: SdkPlugin,
) {
    @Serializable
    private data class CredentialsRequest(val formats: List<AdFormat>, val bundle: String, val sdkPlugin: String)

    /**
     * Only status 200 counts, so another 2xx such as 204 also ends as a failure. A body that does
     * not decode throws inside the try and is returned as a failure, not rethrown.
     */
    suspend fun loadCredentials(formats: Array<AdFormat>): CredentialsResult = try {
        val response = httpClient.post(CREDENTIALS_URL) {
            contentType(ContentType.Application.Json)
            setBody(defaultJson.encodeToString(CredentialsRequest.serializer(), CredentialsRequest(formats.toList(), context.packageName, sdkPlugin.pluginName)))
        }
        if (response.status == HttpStatusCode.OK) {
            CredentialsSuccess(defaultJson.decodeFromString(CredentialsResponse.serializer(), response.bodyAsText()))
        } else {
            CredentialsFailure("HTTP status: ${response.status.value}")
        }
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stays cancelled instead of being reported as a failed
        // load.
        throw e
    } catch (e: Throwable) {
        // An exception with no message falls back to its class's simple name, so the failure still
        // carries a reason.
        CredentialsFailure(e.message ?: e::class.java.simpleName)
    }

    companion object {
        private const val CREDENTIALS_URL = "https://credentials-us.adnetwork.example/credentials"
    }
}

sealed class CredentialsResult

data class CredentialsSuccess(val credentialsResponse: CredentialsResponse) : CredentialsResult()

data class CredentialsFailure(val error: String) : CredentialsResult()
