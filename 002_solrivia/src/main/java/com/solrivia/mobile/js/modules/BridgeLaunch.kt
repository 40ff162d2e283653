/*
 * Runs bridge handler blocks so any failure is sent back through onPayload as an error payload
 * instead of propagating; bridgeLaunch does this in a new coroutine of a scope.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.escapeForJs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

suspend fun bridgeGuard(
  onPayload: suspend (String) -> Unit,
  block: suspend () -> Unit,
) {
  try {
    block()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Throwable) {
    e.printStackTrace()
    // The text falls back from message to class name to "unknown", and is escaped because it sits
    // inside a JS template literal.
    onPayload("{ error: `${(e.message ?: e::class.simpleName ?: "unknown").escapeForJs()}` }")
  }
}

fun CoroutineScope.bridgeLaunch(
  onPayload: suspend (String) -> Unit,
  block: suspend () -> Unit,
): Job = launch {
  bridgeGuard(onPayload, block)
}

@JvmName("bridgeLaunchIn")
fun bridgeLaunch(
  scope: CoroutineScope,
  onPayload: suspend (String) -> Unit,
  block: suspend () -> Unit,
): Job = scope.bridgeLaunch(onPayload, block)
