/*
 * Defines the contract for a JavaScript runtime: callers start it, evaluate script strings to get
 * success or error text, then close it.
 */
package com.solrivia.mobile.js

import kotlinx.serialization.Serializable

interface JavaScriptEngine {
	/**
	 * Defaults to a no-op, and isStarted defaults to true, so engines needing no setup override
	 * neither.
	 */
	suspend fun start() {}
	suspend fun evaluateJavaScript(script: String): EvaluateResult
	fun isStarted(): Boolean = true
	fun close()

	@Serializable
	data class Status(
		val loaded: Boolean? = null,
		val version: String? = null,
		val minSdkVersion: MinSdk? = null,
	)

	@Serializable
	data class MinSdk(val android: String? = null, val ios: String? = null)

	sealed class EvaluateResult

	data class EvaluateSuccess(val result: String) : EvaluateResult()
	data class EvaluateFailure(val error: String) : EvaluateResult()
}
