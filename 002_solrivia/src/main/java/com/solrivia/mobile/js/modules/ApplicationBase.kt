/*
 * Adapts the bridge's JSON-props openUrl call to a plain string openUrl that subclasses implement,
 * running it on the main dispatcher through bridgeGuard so the caller gets either an empty object
 * or an error payload.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

abstract class ApplicationBase: Application {
  @Serializable
  internal data class OpenUrlProps(
    val url: String? = null,
  )

  abstract fun openUrl(url: String)

  override suspend fun openUrl(props: JsonElement?, onPayload: suspend (String) -> Unit) {
    withContext(Dispatchers.Main.immediate) {
      bridgeGuard(onPayload) {
        val props = props?.let { defaultJson.decodeFromJsonElement<OpenUrlProps?>(it) }
        // A null props or missing url skips opening but still replies with an empty object.
        props?.url?.let { openUrl(it) }
        onPayload("{}")
      }
    }
  }
}
