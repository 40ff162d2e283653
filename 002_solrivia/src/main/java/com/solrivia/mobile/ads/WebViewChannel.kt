/*
 * Contract for accepting single commands and exposing commands as a Flow.
 */
package com.solrivia.mobile.ads

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

interface WebViewChannel {
  fun receiveCommand(command: Command)

  val commands: Flow<Command>

  /**
   * Both fields default to null, so serialized input may omit either one.
   */
  @Serializable
  data class Command(
      val action: String? = null,
      val payload: String? = null,
  )
}
