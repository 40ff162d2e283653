/*
 * Bridges Kotlin ad requests and ad lifecycle events to a JavaScript `adService` object that runs
 * inside `JavaScriptEngine`. `load` waits for SDK init and merges the caller's parameters with the
 * stored privacy params and custom props. It serializes the result to JSON, evaluates
 * `adService.load` and decodes the returned JSON into `LoadResult`. The remaining methods forward
 * scene, ad, bid and log events as JS calls, wrapping string arguments in escaped backtick
 * literals. `start()` is called only from `load`.
 */
package com.solrivia.mobile.ads

import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.PrivacyParams
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.ads.scene.Scene
import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import com.solrivia.mobile.logger.ErrorCode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

class AdService(
    private val solriviaMobileInternal: SolriviaMobileInternal?,
    private val javaScriptEngine: JavaScriptEngine
) {
    /**
     * Wire form sent to JS; unlike `LoadParams` it also carries `privacyParams` and `customProps`,
     * which are taken from `InitParamsHolder` rather than from the caller.
     */
    @Serializable
    private data class LoadPayload(
        val adSize: AdSize? = null,
        val rewarded: Boolean? = false,
        val bidFloor: Double? = null,
        val placementName: String? = null,
        val testMode: Boolean? = null,
        val testGaid: String? = null,
        val userId: String? = null,
        val age: Int? = null,
        val gender: String? = null,
        val privacyParams: PrivacyParams? = null,
        val customProps: Map<String, String>? = null,
        val bidOnly: Boolean? = null
    )

    @Serializable
    data class LoadParams(
        val adSize: AdSize? = null,
        val rewarded: Boolean? = false,
        val bidFloor: Double? = null,
        val placementName: String? = null,
        val testMode: Boolean? = null,
        val testGaid: String? = null,
        val userId: String? = null,
        val age: Int? = null,
        val gender: String? = null,
        val bidOnly: Boolean? = null
    ) {
        companion object {
            /**
             * Copies the caller's bid floor, placement, test and user fields. `bidOnly.takeIf { it
             * }` turns `false` into `null`, so only a `true` value reaches the payload as `true`.
             */
            fun from(loadParams: com.solrivia.mobile.LoadParams, adSize: AdSize, rewarded: Boolean, bidOnly: Boolean = false): LoadParams {
                return LoadParams(adSize, rewarded,
                    loadParams.bidFloor, loadParams.placementName,
                    loadParams.testMode,
                    loadParams.testGaid,
                    loadParams.userId,
                    loadParams.age,
                    loadParams.gender,
                    bidOnly.takeIf { it })
            }
        }
    }

    @Serializable
    data class LoadResult(
        val responseInfo: ResponseData? = null,
        val scenes: List<Scene>? = null,
        val fallbackScene: Scene? = null,
        val error: String? = null
    )

    /**
     * `Success` is produced only when the decoded `LoadResult` has a null `error`; any error text,
     * including one from the engine, becomes `Failure`.
     */
    sealed class Result {
        data class Success(val loadResult: LoadResult) : Result()
        data class Failure(val error: String?) : Result()
    }

    suspend fun load(loadParams: LoadParams = LoadParams()): Result = withContext(Dispatchers.IO) {
        try {
            if (solriviaMobileInternal == null) {
                return@withContext Result.Failure("Solrivia SDK not initialized")
            }
            // Suspends until initialization finishes, so `InitParamsHolder.params` is read only
            // after init; a null holder leaves privacy and custom props null.
            solriviaMobileInternal.awaitInit()
            val holder = InitParamsHolder.params
            val payload = LoadPayload(
                adSize = loadParams.adSize,
                rewarded = loadParams.rewarded,
                bidFloor = loadParams.bidFloor,
                placementName = loadParams.placementName,
                testMode = loadParams.testMode,
                testGaid = loadParams.testGaid,
                userId = loadParams.userId,
                age = loadParams.age,
                gender = loadParams.gender,
                privacyParams = holder?.privacyParams,
                customProps = holder?.customProps,
                bidOnly = loadParams.bidOnly
            )
            // The JSON is escaped because it is placed between backticks in the script below and
            // parsed back into an object by `JSON.parse` on the JS side.
            val paramsJson = escapeForJs(defaultJson.encodeToString(LoadPayload.serializer(), payload))
            javaScriptEngine.start()
            val result = javaScriptEngine.evaluateJavaScript("adService.load(JSON.parse(`$paramsJson`));")
            // An engine failure is folded into a `LoadResult` carrying only `error`, so both
            // branches reach the same success check below.
            val loadResult = when (result) {
                is JavaScriptEngine.EvaluateSuccess -> defaultJson.decodeFromString(LoadResult.serializer(), result.result)
                is JavaScriptEngine.EvaluateFailure -> LoadResult(error = result.error)
            }
            // For example, JS returning `{"error":"no fill"}` yields `Failure("no fill")`, while a
            // result with scenes and no error yields `Success`.
            if (loadResult.error == null) Result.Success(loadResult) else Result.Failure(loadResult.error)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being turned into a
            // `Failure` and logged.
            throw e
        } catch (e: IllegalStateException) {
            // Any `IllegalStateException` in the block is reported as not initialized and logged
            // as `bid-failed` with `NOT_INITIALIZED`.
            val msg = "Solrivia SDK not initialized"
            sendLog("bid-failed", ErrorCode.NOT_INITIALIZED, msg)
            Result.Failure(msg)
        } catch (e: Throwable) {
            // Other throwables, such as JSON decode errors, are logged with the `BID` code; a null
            // message becomes `unknown error` in the result.
            sendLog("bid-failed", ErrorCode.BID, e.message)
            Result.Failure(e.message ?: "unknown error")
        }
    }

    suspend fun onSceneError(sceneIndex: Int, error: String?) {
        // A null error is passed as the JS literal `null`; otherwise it is an escaped
        // template-literal string.
        val errJson = error?.let { "`${escapeForJs(it)}`" } ?: "null"
        javaScriptEngine.evaluateJavaScript("adService.onSceneError($sceneIndex, $errJson)")
    }

    suspend fun onSceneClick(sceneIndex: Int, url: String?) {
        val urlJson = url?.let { "`${escapeForJs(it)}`" } ?: "null"
        javaScriptEngine.evaluateJavaScript("adService.onSceneClick($sceneIndex, $urlJson)")
    }

    suspend fun onSceneElementClick(sceneIndex: Int, elementIndex: Int) {
        // Both indices are interpolated as bare numeric JS literals.
        javaScriptEngine.evaluateJavaScript("adService.onSceneElementClick($sceneIndex, $elementIndex)")
    }

    suspend fun onAdLoad() {
        javaScriptEngine.evaluateJavaScript("adService.onAdLoad()")
    }

    suspend fun onAdDisplay() {
        javaScriptEngine.evaluateJavaScript("adService.onAdDisplay()")
    }

    suspend fun onAdClick() {
        javaScriptEngine.evaluateJavaScript("adService.onAdClick()")
    }

    suspend fun onAdClose() {
        javaScriptEngine.evaluateJavaScript("adService.onAdClose()")
    }

    suspend fun onAdError(error: String) {
        javaScriptEngine.evaluateJavaScript("adService.onAdError(`${escapeForJs(error)}`)")
    }

    /**
     * The JS argument order differs from this method's: winner network, price, then request id.
     * Returns true only when evaluation succeeds; the JS return value is ignored.
     */
    suspend fun notifyBidLoss(requestId: String, winnerNetwork: String, winnerPrice: Double): Boolean {
        val r = javaScriptEngine.evaluateJavaScript(
            "adService.notifyBidLoss(`${escapeForJs(winnerNetwork)}`, $winnerPrice, `${escapeForJs(requestId)}`)"
        )
        return r is JavaScriptEngine.EvaluateSuccess
    }

    suspend fun notifyBidWin(requestId: String): Boolean {
        val r = javaScriptEngine.evaluateJavaScript("adService.notifyBidWin(`${escapeForJs(requestId)}`)")
        return r is JavaScriptEngine.EvaluateSuccess
    }

    suspend fun setDisplayedBid(requestId: String): Boolean {
        val r = javaScriptEngine.evaluateJavaScript("adService.setDisplayedBid(`${escapeForJs(requestId)}`)")
        return r is JavaScriptEngine.EvaluateSuccess
    }

    suspend fun releaseBid(requestId: String): Boolean {
        val r = javaScriptEngine.evaluateJavaScript("adService.releaseBid(`${escapeForJs(requestId)}`)")
        return r is JavaScriptEngine.EvaluateSuccess
    }

    /**
     * Each null argument becomes JS `undefined` rather than `null`. For example,
     * `sendLog("bid-failed", 7, null)` evaluates `adService.sendEvent(`bid-failed`, 7, undefined,
     * undefined, undefined)`.
     */
    suspend fun sendLog(message: String?, errorCode: Int?, error: String?, timestamp: Long? = null, detail: String? = null) {
        val errorCodeArg = errorCode?.toString() ?: "undefined"
        val errorArg = if (error != null) "`${escapeForJs(error)}`" else "undefined"
        val messageArg = if (message != null) "`${escapeForJs(message)}`" else "undefined"
        val detailArg = if (detail != null) "`${escapeForJs(detail)}`" else "undefined"
        val ts = timestamp?.toString() ?: "undefined"
        javaScriptEngine.evaluateJavaScript("adService.sendEvent($messageArg, $errorCodeArg, $errorArg, $detailArg, $ts)")
    }

    suspend fun onDestroy() {
        // A failure is only printed to standard output and is neither thrown nor returned to the
        // caller.
        val result = javaScriptEngine.evaluateJavaScript("adService.onDestroy()")
        if (result is JavaScriptEngine.EvaluateFailure) {
            println("Solrivia: AdService.onDestroy failed: ${result.error}")
        }
    }
}
