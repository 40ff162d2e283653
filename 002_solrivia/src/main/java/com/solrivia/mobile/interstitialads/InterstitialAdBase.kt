/*
 * Runs a full-screen ad through bid, creative rendering, display and close, reporting each stage
 * to publisher callbacks and to the ad service. Either load() bids and then starts rendering in a
 * background job, or bid() and load(BidResult) split those steps through SplitBidFlow, which
 * renders via startSplitRender. Both paths store the render Deferred in creativeJob, and show()
 * awaits it before opening the dialog. Volatile flags shared across these paths make sure display
 * and close are each reported once per load and track whether an ad is on screen. destroy() marks
 * the instance dead, cancels rendering and leaves the rest of teardown to a scope shared by all
 * instances.
 */
package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.BidResult
import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.solriviaNowMs
import com.solrivia.mobile.ClickManager
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.SplitBidFlow
import com.solrivia.mobile.TestModeHelper
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.ads.CreativeLog
import com.solrivia.mobile.ads.renderWithFallback
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.modules.AdViewController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

open class InterstitialAdBase(
    private val adDialog: AdDialog,
    adViewController: AdViewController,
    private val deviceDataService: DeviceDataService,
    private val javaScriptEngine: JavaScriptEngine,
    private val testModeHelper: TestModeHelper,
    private val clickManager: ClickManager
) {
    /**
     * Subclasses override this to true; the value goes into AdService.LoadParams.from in both
     * load() and bid().
     */
    open val isRewarded: Boolean = false

    companion object {
        private const val AD_SHOWING_ERROR = "Load failure: an ad is currently showing"
        private const val ON_DESTROY_TIMEOUT_MS = 2000L
        private val crashHandler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
        }
        /**
         * Lives in the companion, so teardown launched here is not cut off when an instance's own
         * scope is cancelled.
         */
        private val destroyScope = CoroutineScope(Dispatchers.Main + CoroutineName("SolriviaInterstitialDestroy") + SupervisorJob() + crashHandler)
    }

    /**
     * Per-instance scope on the main thread; with SupervisorJob, one failing child does not cancel
     * its siblings, and crashHandler only prints uncaught errors.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + CoroutineName("SolriviaInterstitialAdBase") + SupervisorJob() + crashHandler)

    /**
     * Created on first use, so an instance that never loads or logs never builds a service.
     */
    internal val adService: AdService by lazy { AdService(SolriviaMobileInternal.instance, javaScriptEngine) }

    private data class ShowDescriptor(val result: AdService.Result.Success)

    /**
     * Wires SplitBidFlow to this instance: the destroyed check, failure forwarding to onFailed,
     * and startSplitRender as the render step.
     */
    private val splitBidFlow by lazy {
        SplitBidFlow<ShowDescriptor>(
            coroutineScope,
            adService,
            ::flowLog,
            { isDestroyed },
            { error -> onFailed?.invoke(error) },
            ::startSplitRender,
            {
                // Gives SplitBidFlow an error message while an ad is on screen and null otherwise.
                if (adShowing) AD_SHOWING_ERROR else null
            }
        )
    }

    /**
     * Pending creative render; null means nothing is loaded, and show() fails with "not loaded".
     */
    @Volatile private var creativeJob: Deferred<AdDialog.LoadResult>? = null

    @Volatile private var isDestroyed = false

    /**
     * Reset by each new load, so every loaded ad gets one impression report and one close report.
     */
    @Volatile private var displayReported = false

    @Volatile private var closeReported = false

    @Volatile private var adShowing = false

    var onLoaded: (() -> Unit)? = null

    var onDisplayed: (() -> Unit)? = null

    var onFailed: ((String) -> Unit)? = null

    var onClicked: (() -> Unit)? = null

    open var onClosed: (() -> Unit)? = null

    init {
        // Set at construction, so scene switches and dismissals requested through the controller
        // reach this instance's dialog.
        adViewController.onSwitch = ::switchScene
        adViewController.onDismiss = ::dismiss
    }

    internal fun flowLog(event: String, detail: String? = null) {
        // The timestamp is taken before launching, so the log records when the event happened, not
        // when the coroutine ran.
        val ts = solriviaNowMs()
        coroutineScope.launch { adService.sendLog(event, null, null, ts, detail) }
    }

    fun destroy() {
        // Makes destroy idempotent: a second call returns at once.
        if (isDestroyed) return
        isDestroyed = true
        creativeJob?.cancel()
        creativeJob = null
        splitBidFlow.clear()
        // Dialog teardown errors are swallowed so that the remaining cleanup still runs.
        runCatching {
            adDialog.destroy()
        }

        // Finish cleanup on a separate scope, bounded by a timeout.
        val localScope = coroutineScope
        // Local copies let the teardown coroutine work on this instance's scope, engine and
        // service without reading its fields again.
        val localEngine = javaScriptEngine
        val adServiceSnap = adService

        destroyScope.launch {
            // onDestroy reaches the service first, bounded by 2000 ms; then the instance scope is
            // cancelled and the engine closed.
            DestroyTask(localEngine, localScope, adServiceSnap).execute()
        }
    }

    fun load(loadParams: LoadParams = LoadParams(), callback: (InterstitialLoadResult) -> Unit) {
        coroutineScope.launch { callback(load(loadParams)) }
    }

    suspend fun load(loadParams: LoadParams = LoadParams()): InterstitialLoadResult {
        // Runs on the instance scope; after destroy cancels that scope, await() ends with a
        // CancellationException instead of a result.
        val deferred = coroutineScope.async {
            flowLog("bid-start")
            creativeJob?.cancel() // cancel any unresolved creative task from a previous load
            creativeJob = null
            // A new load starts a new ad, so its impression and close must be reportable again.
            displayReported = false
            closeReported = false

            val (width, height) = deviceDataService.getScreenVirtualWidthAndHeight()
            val params = AdService.LoadParams.from(
                loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)),
                AdSize(width, height),
                isRewarded
            )

            when (val bidResult = adService.load(params)) {
                is AdService.Result.Failure -> {
                    flowLog("bid-failure", bidResult.error)
                    // A failure with a null error reaches the caller as "unknown error".
                    InterstitialLoadFailure(bidResult.error ?: "unknown error")
                }

                is AdService.Result.Success -> {
                    flowLog("bid-success")
                    // Render the creative in the background; show() awaits this job.
                    creativeJob = coroutineScope.async {
                        loadDialog(bidResult.loadResult)
                    }
                    // Returned before rendering finishes; onLoaded fires later, from loadDialog.
                    InterstitialLoadSuccess(
                        responseInfo = bidResult.loadResult.responseInfo ?: ResponseData()
                    )
                }
            }
        }
        return deferred.await()
    }

    fun bid(loadParams: LoadParams = LoadParams(), callback: (BidResult) -> Unit) {
        // The callback form hands SplitBidFlow a lambda that runs the suspending bid below.
        splitBidFlow.bid(callback) { bid(loadParams) }
    }

    suspend fun bid(loadParams: LoadParams = LoadParams()): BidResult {
        val (width, height) = deviceDataService.getScreenVirtualWidthAndHeight()
        val params = AdService.LoadParams.from(
            loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)),
            AdSize(width, height),
            isRewarded, true
        )
        // A successful service result is wrapped as a ShowDescriptor, which later reaches
        // startSplitRender.
        return splitBidFlow.bid(params) { result ->
            ShowDescriptor(result)
        }
    }

    fun load(bidResult: BidResult.Success) {
        splitBidFlow.load(bidResult)
    }

    private fun startSplitRender(requestId: String, descriptor: ShowDescriptor) {
        // Replaces any earlier render and re-arms the once-only display and close reports for the
        // new creative.
        creativeJob?.cancel()
        displayReported = false
        closeReported = false
        creativeJob = coroutineScope.async {
            // renderGuard gets a mapper that turns a thrown error into a LoadFailure (its message,
            // or "render failed") plus the render block itself.
            splitBidFlow.renderGuard(
                { error -> AdDialog.LoadFailure(error.message ?: "render failed") },
                { loadDialog(descriptor.result.loadResult) }
            )
        }
    }

    /** Renders the creative with fallback, notifies onLoaded, then reports the load to the ad service. */
    internal suspend fun loadDialog(loadResult: AdService.LoadResult): AdDialog.LoadResult {
        flowLog("render-start")
        val events = AdDialog.Events(
            { sceneIndex, elementIndex ->
                coroutineScope.launch { adService.onSceneElementClick(sceneIndex, elementIndex) }
            },
            { sceneIndex, url ->
                flowLog("click")
                // An out-of-range index or a non-WebView scene leaves all three extras null, so
                // only the url reaches processClick.
                loadResult.scenes?.getOrNull(sceneIndex).let { scene ->
                    val webViewScene = scene as? WebViewScene
                    clickManager.processClick(
                        url,
                        webViewScene?.clickBrowser,
                        webViewScene?.aak,
                        webViewScene?.skadn
                    )
                }
                // The publisher callback runs first, then the scene click, then the ad click, all
                // in one coroutine.
                coroutineScope.launch {
                    notifyPublisher("onClicked") { onClicked?.invoke() }
                    adService.onSceneClick(sceneIndex, url)
                    adService.onAdClick()
                }
            },
            { sceneIndex, error ->
                coroutineScope.launch { adService.onSceneError(sceneIndex, error) }
            },
        )
        // Supplies the fallback scene, a success test, an error extractor and a render step that
        // loads the chosen scenes into the dialog.
        val result = renderWithFallback(
            adService,
            loadResult.scenes,
            loadResult.fallbackScene,
            { it is AdDialog.LoadSuccess },
            { (it as? AdDialog.LoadFailure)?.error },
            { scenes -> adDialog.load(AdDialog.LoadProps(scenes), events) }
        )
        when (result) {
            is AdDialog.LoadSuccess -> flowLog("render-success")
            is AdDialog.LoadFailure -> flowLog("render-failure", result.error)
        }
        // Reached after both success and failure results, so onLoaded and onAdLoad fire either
        // way.
        notifyPublisher("onLoaded") { onLoaded?.invoke() }
        adService.onAdLoad()
        return result
    }

    private fun reportDisplayed() {
        if (displayReported) return
        displayReported = true
        flowLog("impression")
        notifyPublisher("onDisplayed") { onDisplayed?.invoke() }
        coroutineScope.launch { adService.onAdDisplay() }
    }

    private fun reportClosed() {
        // Cleared before the once-only check, so even a repeated close marks the ad as no longer
        // showing.
        adShowing = false
        if (closeReported) return
        closeReported = true
        flowLog("close")
        notifyPublisher("onClosed") { onClosed?.invoke() }
        coroutineScope.launch { adService.onAdClose() }
    }

    /**
     * Counts a bad creative as displayed and then closed; each callback fires only if it has not
     * been reported for this load.
     */
    internal suspend fun reportBadCreative(reason: String) {
        CreativeLog.badCreative(adService,reason)
        reportDisplayed()
        reportClosed()
    }

    fun show() {
        flowLog("show-request")
        // Takes a local copy so that a later load replacing creativeJob does not change which
        // render this show waits for.
        val job = creativeJob
        if (job == null) {
            coroutineScope.launch {
                flowLog("render-failure", "not loaded")
                notifyPublisher("onFailed") { onFailed?.invoke("not loaded") }
                adService.onAdError("not loaded")
            }
            return
        }
        // Set before awaiting the render, so the showing check given to SplitBidFlow reports an
        // error from this point on.
        adShowing = true
        coroutineScope.launch {
            // If the job was cancelled by a newer load or by destroy, await throws
            // CancellationException and no callbacks run.
            val result = job.await()
            if (result is AdDialog.LoadSuccess) {
                adDialog.show(AdDialog.ShowProps(), AdDialog.ShowEvents(
                    onDialogClose = ::reportClosed,
                    onDisplayed = ::reportDisplayed,
                    onError = { error ->
                        adShowing = false
                        notifyPublisher("onFailed") { onFailed?.invoke(error) }
                        coroutineScope.launch { adService.onAdError(error) }
                    },
                ))
            } else {
                adShowing = false
                // A result that is neither a success nor a LoadFailure is reported as "unknown
                // error".
                val error = (result as? AdDialog.LoadFailure)?.error ?: "unknown error"
                notifyPublisher("onFailed") { onFailed?.invoke(error) }
                adService.onAdError(error)
            }
        }
    }

    internal fun switchScene(sceneIndex: Int) {
        flowLog("scene-switch", sceneIndex.toString())
        adDialog.switchScene(sceneIndex)
    }

    internal fun dismiss() {
        adDialog.dismiss()
    }

    // Runs a publisher callback; a throwing callback is logged and handed back to the host.
    private inline fun notifyPublisher(label: String, block: () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            // Coroutine cancellation passes through unchanged and is never logged as a callback
            // failure.
            throw e
        } catch (e: Throwable) {
            // A Throwable with no message is logged as "label: null".
            flowLog("publisher-callback-threw", "$label: ${e.message}")
            rethrowToHost(e)
        }
    }
}
