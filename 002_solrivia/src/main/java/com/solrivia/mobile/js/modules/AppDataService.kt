/*
 * Delivers app data as a string payload through a suspending callback.
 */
package com.solrivia.mobile.js.modules

interface AppDataService {
    fun getAppData(onPayload: suspend (payload: String) -> Unit)
}
