/*
 * Exposes DeviceDataService to the JS bridge. Each getDeviceData call fetches the data in this
 * module's own IO scope, encodes it to JSON and gives onPayload a JSON.parse expression over the
 * escaped string. Unlike the device-context payload, the result is the parsed value on its own,
 * not wrapped in an object.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.ads.DeviceData
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class DeviceDataServiceModule(
    private val deviceDataService: DeviceDataService,
) : ClosableModule {
    private val coroutineScope = CoroutineScope(
        Dispatchers.IO + CoroutineName("SolriviaDeviceDataService") + SupervisorJob()
    )

    fun getDeviceData(onPayload: suspend (String) -> Unit) {
        coroutineScope.bridgeLaunch(onPayload) {
            val deviceData = deviceDataService.getDeviceData()
            val data = defaultJson.encodeToString(DeviceData.serializer(), deviceData)

            // Payload is a JS expression evaluated on the bridge side
            onPayload("JSON.parse(`${data.escapeForJs()}`)")
        }
    }

    /**
     * Cancels in-flight requests. The scope is never recreated.
     */
    override fun close() {
        coroutineScope.cancel("DeviceDataServiceModule closed")
    }
}
