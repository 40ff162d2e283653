/*
 * Both calls take optional JSON props, report through onPayload and return a Job.
 */
package com.solrivia.mobile.js.modules

import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonElement

interface InAppMemoryCache {
    fun setItem(props: JsonElement?, onPayload: suspend (String) -> Unit): Job
    fun getItem(props: JsonElement?, onPayload: suspend (String) -> Unit): Job
}
