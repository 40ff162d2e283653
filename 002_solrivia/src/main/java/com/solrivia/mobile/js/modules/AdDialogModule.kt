/*
 * Declares ad dialog operations, each started as a Job that reports its result as a string through
 * onPayload.
 */
package com.solrivia.mobile.js.modules

import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonElement

interface AdDialogModule {
    /**
     * Only load and show also receive a suspending evaluateJavaScript callback.
     */
    fun load(props: JsonElement?, onPayload: suspend (String) -> Unit, evaluateJavaScript: suspend (String) -> Unit): Job
    fun show(props: JsonElement?, onPayload: suspend (String) -> Unit, evaluateJavaScript: suspend (String) -> Unit): Job
    fun dismiss(onPayload: suspend (String) -> Unit): Job
    fun switchScene(props: JsonElement?, onPayload: suspend (String) -> Unit): Job
}
