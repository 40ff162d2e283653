/*
 * Runs the subclass's AppData lookup on an IO coroutine scope, encodes the result as JSON and
 * hands the callback a JS expression that parses it; close cancels the scope.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.encodeToString

abstract class AppDataServiceBase: AppDataService, ClosableModule {

    /**
     * The SupervisorJob keeps one failed request from cancelling the scope for later requests.
     */
    private val coroutineScope = CoroutineScope(
        Dispatchers.IO
                + CoroutineName("SolriviaAppDataService")
                + SupervisorJob()
    )

    override fun getAppData(onPayload: suspend (payload: String) -> Unit) {
        coroutineScope.bridgeLaunch(onPayload) {
            val payload = getAppData()
            val jsonPayload = defaultJson.encodeToString(payload)
            // Payload is handed over as a JS expression that parses the JSON
            onPayload("JSON.parse(`${jsonPayload.escapeForJs()}`)")
        }
    }

    /**
     * Runs on the IO dispatcher, so it may block.
     */
    abstract fun getAppData(): AppData

    override fun close() {
        coroutineScope.cancel("AppDataService closed")
    }
}
