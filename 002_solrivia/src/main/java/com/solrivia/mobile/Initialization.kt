/*
 * Starts the JavaScript engine, calls the script's initContext.init with the parameters encoded as
 * JSON, and maps the reply to Success or Failure. Error text from the script, a failed evaluation,
 * a bad reply or a thrown exception all become Failure.
 */
package com.solrivia.mobile

import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal class Initialization(private val javaScriptEngine: JavaScriptEngine) {

    @Serializable
    data class InitParams(
        val key: String,
        val sdkPlugin: String,
        val extra: Map<String, Comparable<*>>? = emptyMap()
    )

    @Serializable
    data class InitResult(val error: String? = null)

    sealed class Result {
        object Success : Result()
        data class Failure(val error: String) : Result()
    }

    suspend fun init(params: InitParams): Result {
        try {
            javaScriptEngine.start()

            val initParamsJson = defaultJson.encodeToString(params)
            val initParamsEscaped = initParamsJson.escapeForJs()

            // The escaped JSON is passed as a single template-literal string argument, which the
            // script must parse itself.
            val evalInitFunction = "initContext.init(`$initParamsEscaped`);"

            val evalResult = javaScriptEngine.evaluateJavaScript(evalInitFunction)

            val initResult = when (evalResult) {
                is JavaScriptEngine.EvaluateSuccess -> try {
                    // A reply that is not valid InitResult JSON is reported as a failure rather
                    // than thrown.
                    defaultJson.decodeFromString<InitResult>(evalResult.result)
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                    InitResult(ex.message ?: "unknown init error")
                }
                is JavaScriptEngine.EvaluateFailure -> InitResult(evalResult.error)
            }

            // Only a null error counts as success; any error string, even an empty one, yields
            // Failure.
            return initResult.error?.let { Result.Failure(it) } ?: Result.Success
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            ex.printStackTrace()
            return Result.Failure(ex.message ?: "init error")
        }
    }
}
