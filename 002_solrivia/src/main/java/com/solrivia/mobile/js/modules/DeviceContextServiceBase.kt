/*
 * Gets a DeviceContext from the subclass, encodes it to JSON on a background coroutine and passes
 * the bridge a JS expression that puts it under deviceContext. Subclasses implement only the
 * synchronous getDeviceContext(). close() cancels the shared scope.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class DeviceContextServiceBase : DeviceContextService, ClosableModule {
    /**
     * The SupervisorJob keeps one failed request from cancelling the scope for later requests.
     */
    private val coroutineScope = CoroutineScope(
        Dispatchers.IO + CoroutineName("SolriviaDeviceContextService") + SupervisorJob()
    )

    override fun getDeviceContext(onPayload: suspend (String) -> Unit) {
        coroutineScope.bridgeLaunch(onPayload) {
            val context = getDeviceContext()
            val data = defaultJson.encodeToString(DeviceContext.serializer(), context)

            // Payload is a JS expression evaluated on the bridge side
            onPayload("{ deviceContext: JSON.parse(`${data.escapeForJs()}`) }")
        }
    }

    abstract fun getDeviceContext(): DeviceContext

    override fun close() {
        coroutineScope.cancel("DeviceContextService closed")
    }
}
