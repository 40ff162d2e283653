package com.solrivia.mobile.js.modules

/**
 * Supplies device context, delivered asynchronously as a string through onPayload.
 */
interface DeviceContextService {
    fun getDeviceContext(onPayload: suspend (String) -> Unit)
}
