/*
 * Hosts a banner ad inside a FrameLayout: each instance builds its own JavaScript engine and
 * AdService, then bids, renders WebView scenes and reports lifecycle events to host callbacks. Two
 * paths lead to rendering. In the direct path, load asks AdService for a bid and then calls show
 * in a background job. In the split path, bid and load(bidResult) go through
 * BannerSplitBidController, which calls back into startSplitRender. Rendered scenes are stored in
 * sceneResults, and switchScene attaches one of them at a time. After destroy, adService, splitBid
 * and the engine are null, so every later entry point either fails with the destroyed message or
 * does nothing.
 */
package com.solrivia.mobile.bannerads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.solrivia.mobile.AndroidClickManager
import com.solrivia.mobile.AndroidTestModeHelper
import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.TestModeHelper
import com.solrivia.mobile.solriviaNowMs
import com.solrivia.mobile.ads.AdChoicesPlacement
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.ads.AdView
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.CreativeLog
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.ads.renderWithFallback
import com.solrivia.mobile.ads.scene.Scene
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.interstitialads.rethrowToHost
import com.solrivia.mobile.js.AndroidAppDataService
import com.solrivia.mobile.js.AndroidApplication
import com.solrivia.mobile.js.AndroidDeviceContextService
import com.solrivia.mobile.js.AndroidLocalStorage
import com.solrivia.mobile.js.JSBundleSource
import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.JavaScriptModules
import com.solrivia.mobile.js.createJavaScriptEngine
import com.solrivia.mobile.js.logContextFromAppData
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.ktx.dpToPx
import com.solrivia.mobile.ktx.openExternalLink
import com.solrivia.mobile.logger.FetchLogService
import com.solrivia.mobile.logger.LogService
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

/**
 * The host assigns the public on* callbacks. Callbacks fired from the view's own coroutines run on
 * the main dispatcher, and the class catches any exception a host callback throws, logs it and
 * passes it to rethrowToHost.
 */
class BannerView : FrameLayout {
    companion object {
        /**
         * Failure message returned by bid, load and load(bidResult) once the instance has been
         * destroyed.
         */
        private const val DESTROYED = "Instance is destroyed"

        /**
         * Shared by both scopes, so an uncaught exception in a launched job only prints its stack
         * trace.
         */
        private val crashHandler = CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        }

        /** 全局单例 scope，用于 destroy 等需要延伸到 View 生命周期之外的清理工作 */
        private val destroyScope = CoroutineScope(
            Dispatchers.Main + CoroutineName("SolriviaBannerDestroy") + SupervisorJob() + crashHandler
        )
    }

    /**
     * Per-view scope for every load, render, click and log job. Its SupervisorJob keeps one failed
     * child from cancelling the others. destroy cancels this scope from destroyScope, not from
     * inside it.
     */
    private val coroutineScope = CoroutineScope(
        Dispatchers.Main + CoroutineName("SolriviaBannerView") + SupervisorJob() + crashHandler
    )
    /**
     * Registered with the JS bridges, so script code can switch scenes or dismiss the banner
     * through the onSwitch and onDismiss hooks set in each constructor.
     */
    private val adViewController = AdViewController()
    /**
     * The same channel instance is given to the ad dialog, the JS bridges and every AdView this
     * class creates.
     */
    private val webViewChannel = DefaultWebViewChannel()
    private val adDialog = AndroidAdDialog(context.applicationContext, webViewChannel)
    internal val clickManager = AndroidClickManager(context)
    private val testModeHelper: TestModeHelper = AndroidTestModeHelper()
    private var javaScriptEngine: JavaScriptEngine? = null
    internal var adService: AdService? = null
    private var adSize: AdSize? = null
    /**
     * Load results for the current render, one per WebView scene and in scene order. switchScene
     * uses an index into this list, so failed scenes keep their slot.
     */
    private var sceneResults: List<AdView.LoadResult> = emptyList()
    /**
     * Guards destroy so that a second call returns at once.
     */
    @Volatile private var isDestroyed = false
    @Volatile private var renderJob: Deferred<Unit>? = null   // 延迟渲染任务，可被下次 load 取消
    /**
     * Becomes null after destroy. The split-bid entry points test it to decide whether to report
     * the destroyed message.
     */
    internal var splitBid: BannerSplitBidController? = null

    var onLoaded: (() -> Unit)? = null
    var onDisplayed: (() -> Unit)? = null
    var onFailed: ((String) -> Unit)? = null
    var onClicked: (() -> Unit)? = null
    var onClosed: (() -> Unit)? = null

    /**
     * Each constructor repeats the same wiring. It creates the app-data, fetch and log services,
     * bundles them with the shared controller, channel and dialog into JS modules, creates the
     * engine, and builds AdService and the split-bid controller on top of that engine.
     */
    constructor(context: Context) : super(context) {
        val appDataService = AndroidAppDataService(context.applicationContext, InitParamsHolder)
        val fetch = Fetch()
        val logService: LogService = FetchLogService(FetchLogTransport(fetch))
        val bridges = JavaScriptModules(
            fetch, appDataService,
            DeviceDataServiceModule(AndroidDeviceDataService(context.applicationContext, InitParamsHolder.sdkPlugin)),
            DefaultAdDialog(adDialog),
            AndroidLocalStorage(context.applicationContext),
            AndroidDeviceContextService(context.applicationContext),
            adViewController,
            AndroidApplication(context.applicationContext),
            webViewChannel,
            NoOpStoreKit(),
            NoOpAdAttributionKit(),
        )
        val bundleSource = JSBundleSource(
            context.applicationContext.cacheDir.absolutePath,
            appDataService,
            logService
        )
        val engine = createJavaScriptEngine(
            context.applicationContext,
            bridges,
            bundleSource,
            logService,
            logContextFromAppData(appDataService)
        )
        javaScriptEngine = engine
        adService = AdService(SolriviaMobileInternal.instance, engine)
        // adService was assigned on the line above, so the non-null assertion cannot fail here.
        // The onFailed lambda reads this view's onFailed when it runs, so a callback the host sets
        // after construction is still used.
        splitBid = BannerSplitBidController(adService!!, coroutineScope).apply {
            onFailed = { this@BannerView.onFailed?.invoke(it) }
            onRender = { requestId, descriptor -> startSplitRender(requestId, descriptor) }
        }
        adViewController.onSwitch = { scene -> switchScene(scene) }
        adViewController.onDismiss = { dismiss() }
    }

    /**
     * Same wiring as the single-argument constructor. This is the variant used when the view is
     * inflated from layout XML with attributes.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val appDataService = AndroidAppDataService(context.applicationContext, InitParamsHolder)
        val fetch = Fetch()
        val logService: LogService = FetchLogService(FetchLogTransport(fetch))
        val bridges = JavaScriptModules(
            fetch, appDataService,
            DeviceDataServiceModule(AndroidDeviceDataService(context.applicationContext, InitParamsHolder.sdkPlugin)),
            DefaultAdDialog(adDialog),
            AndroidLocalStorage(context.applicationContext),
            AndroidDeviceContextService(context.applicationContext),
            adViewController,
            AndroidApplication(context.applicationContext),
            webViewChannel,
            NoOpStoreKit(),
            NoOpAdAttributionKit(),
        )
        val bundleSource = JSBundleSource(
            context.applicationContext.cacheDir.absolutePath,
            appDataService,
            logService
        )
        val engine = createJavaScriptEngine(
            context.applicationContext,
            bridges,
            bundleSource,
            logService,
            logContextFromAppData(appDataService)
        )
        javaScriptEngine = engine
        adService = AdService(SolriviaMobileInternal.instance, engine)
        splitBid = BannerSplitBidController(adService!!, coroutineScope).apply {
            onFailed = { this@BannerView.onFailed?.invoke(it) }
            onRender = { requestId, descriptor -> startSplitRender(requestId, descriptor) }
        }
        adViewController.onSwitch = { scene -> switchScene(scene) }
        adViewController.onDismiss = { dismiss() }
    }

    /**
     * Same wiring as the single-argument constructor, plus a default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val appDataService = AndroidAppDataService(context.applicationContext, InitParamsHolder)
        val fetch = Fetch()
        val logService: LogService = FetchLogService(FetchLogTransport(fetch))
        val bridges = JavaScriptModules(
            fetch, appDataService,
            DeviceDataServiceModule(AndroidDeviceDataService(context.applicationContext, InitParamsHolder.sdkPlugin)),
            DefaultAdDialog(adDialog),
            AndroidLocalStorage(context.applicationContext),
            AndroidDeviceContextService(context.applicationContext),
            adViewController,
            AndroidApplication(context.applicationContext),
            webViewChannel,
            NoOpStoreKit(),
            NoOpAdAttributionKit(),
        )
        val bundleSource = JSBundleSource(
            context.applicationContext.cacheDir.absolutePath,
            appDataService,
            logService
        )
        val engine = createJavaScriptEngine(
            context.applicationContext,
            bridges,
            bundleSource,
            logService,
            logContextFromAppData(appDataService)
        )
        javaScriptEngine = engine
        adService = AdService(SolriviaMobileInternal.instance, engine)
        splitBid = BannerSplitBidController(adService!!, coroutineScope).apply {
            onFailed = { this@BannerView.onFailed?.invoke(it) }
            onRender = { requestId, descriptor -> startSplitRender(requestId, descriptor) }
        }
        adViewController.onSwitch = { scene -> switchScene(scene) }
        adViewController.onDismiss = { dismiss() }
    }

    /**
     * Same wiring as the single-argument constructor, plus a default style resource.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        val appDataService = AndroidAppDataService(context.applicationContext, InitParamsHolder)
        val fetch = Fetch()
        val logService: LogService = FetchLogService(FetchLogTransport(fetch))
        val bridges = JavaScriptModules(
            fetch, appDataService,
            DeviceDataServiceModule(AndroidDeviceDataService(context.applicationContext, InitParamsHolder.sdkPlugin)),
            DefaultAdDialog(adDialog),
            AndroidLocalStorage(context.applicationContext),
            AndroidDeviceContextService(context.applicationContext),
            adViewController,
            AndroidApplication(context.applicationContext),
            webViewChannel,
            NoOpStoreKit(),
            NoOpAdAttributionKit(),
        )
        val bundleSource = JSBundleSource(
            context.applicationContext.cacheDir.absolutePath,
            appDataService,
            logService
        )
        val engine = createJavaScriptEngine(
            context.applicationContext,
            bridges,
            bundleSource,
            logService,
            logContextFromAppData(appDataService)
        )
        javaScriptEngine = engine
        adService = AdService(SolriviaMobileInternal.instance, engine)
        splitBid = BannerSplitBidController(adService!!, coroutineScope).apply {
            onFailed = { this@BannerView.onFailed?.invoke(it) }
            onRender = { requestId, descriptor -> startSplitRender(requestId, descriptor) }
        }
        adViewController.onSwitch = { scene -> switchScene(scene) }
        adViewController.onDismiss = { dismiss() }
    }

    /**
     * Runs at most once. It stops pending rendering, detaches everything, and hands the slow
     * teardown to destroyScope. That scope is needed because this view's own coroutineScope is one
     * of the things being cancelled.
     */
    fun destroy() {
        if (isDestroyed) return
        isDestroyed = true
        // Cancels any render in flight, so a half-finished show cannot attach views after
        // teardown.
        renderJob?.cancel()
        renderJob = null
        splitBid?.destroy()

        // The fields are captured before they are nulled below, so the cleanup coroutines still
        // hold the engine, scope and service.
        val currentScope = coroutineScope
        val currentEngine = javaScriptEngine
        val currentAdService = adService

        // The views are collected before sceneResults is cleared; otherwise the later destroy loop
        // would have nothing to destroy.
        val loadedViews = sceneResults.filterIsInstance<AdView.LoadSuccess>().map { it.view }
        sceneResults = emptyList()
        runCatching { removeAllViews() }

        javaScriptEngine = null
        adService = null
        splitBid = null

        // Scene views are destroyed in a separate job from the service teardown, so an exception
        // in one job does not stop the other.
        destroyScope.launch { for (view in loadedViews) view.destroy() }
        // Order matters here: AdService gets onDestroy first, then the view scope is cancelled
        // with a named cause, and the engine is closed last, after no job from this view is still
        // meant to use it.
        destroyScope.launch {
            val cancelError: java.util.concurrent.CancellationException =
                CancellationException("BannerView destroyed")
            currentAdService?.onDestroy()
            currentScope.cancel(cancelError)
            currentEngine?.close()
        }
    }

    fun pause() {}
    fun resume() {}

    /**
     * Callback form of the suspend load. A failure triggers onFailed before the callback. A
     * success only triggers the callback, because onLoaded fires later, once rendering finishes in
     * show.
     */
    fun load(adSize: AdSize = AdSize.BANNER_320x50, loadParams: LoadParams = LoadParams(), callback: (BannerLoadResult) -> Unit) {
        coroutineScope.launch {
            val result = load(adSize, loadParams)
            when (result) {
                is BannerLoadSuccess -> callback(result)
                is BannerLoadFailure -> { onFailed?.invoke(result.error); callback(result) }
                else -> {}
            }
        }
    }

    /**
     * If the view is destroyed, the callback is called at once with a Failure carrying the
     * destroyed message, and no bid is made.
     */
    fun bid(adSize: AdSize = AdSize.BANNER_320x50, loadParams: LoadParams = LoadParams(), callback: (com.solrivia.mobile.BidResult) -> Unit) {
        splitBid?.bid(bidLoadParams(adSize, loadParams), callback) ?: callback(com.solrivia.mobile.BidResult.Failure(DESTROYED))
    }

    suspend fun bid(adSize: AdSize = AdSize.BANNER_320x50, loadParams: LoadParams = LoadParams()): com.solrivia.mobile.BidResult =
        splitBid?.bid(bidLoadParams(adSize, loadParams)) ?: com.solrivia.mobile.BidResult.Failure(DESTROYED)

    /**
     * Renders a bid obtained through bid. On a destroyed view there is nothing to call back with,
     * so only onFailed reports the destroyed message.
     */
    fun load(bidResult: com.solrivia.mobile.BidResult.Success) {
        splitBid?.load(bidResult) ?: onFailed?.invoke(DESTROYED)
    }

    /**
     * Applies the test-mode rule and builds AdService parameters with two extra flags. The direct
     * load passes only the first of these flags.
     */
    private fun bidLoadParams(adSize: AdSize, loadParams: LoadParams): AdService.LoadParams =
        AdService.LoadParams.from(loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)), adSize, false, true)

    /** SplitBid 渲染：在 render guard 中执行 show */
    internal fun startSplitRender(requestId: String, descriptor: BannerSplitBidController.ShowDescriptor) {
        // Only one render may be pending: a newer split render cancels the older one, just as load
        // does.
        renderJob?.cancel()
        renderJob = coroutineScope.async<Unit> {
            // The controller is read inside the job, so a destroy between scheduling and running
            // ends the job without rendering.
            val controller = splitBid ?: return@async
            controller.renderGuard(
                { },
                { SplitRenderAction(controller, requestId, this@BannerView, descriptor).run() }
            )
        }
    }

    // ── Load：竞价成功后异步渲染贴片 ──
    suspend fun load(adSize: AdSize = AdSize.BANNER_320x50, loadParams: LoadParams = LoadParams()): BannerLoadResult {
        // Runs inside the view's scope and awaits the result, so destroy cancels the work and the
        // caller's await then throws CancellationException.
        return coroutineScope.async {
            renderJob?.cancel(); renderJob = null
            val service = adService ?: return@async BannerLoadFailure(DESTROYED)

            val finalParams = loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode))
            // Bidding only. AdService returns scenes but renders nothing, so rendering is started
            // separately below.
            val result = service.load(AdService.LoadParams.from(finalParams, adSize, false))

            when (result) {
                is AdService.Result.Success -> {
                    flowLog("bid-success")
                    // Rendering starts in its own job and the success is returned without waiting
                    // for it. BannerLoadSuccess therefore means the bid succeeded; a render
                    // failure afterwards goes through reportBadCreative, not onFailed.
                    renderJob = coroutineScope.async {
                        show(adSize, result.loadResult)
                    }
                    // If no response info came back, an empty ResponseData is used instead.
                    BannerLoadSuccess(result.loadResult.responseInfo ?: ResponseData())
                }
                is AdService.Result.Failure -> {
                    flowLog("bid-failure", result.error)
                    BannerLoadFailure(result.error ?: "unknown error")
                }
            }
        }.await()
    }

    // ── 错误处理 ──
    // 坏创意：上报后依次触发 onLoaded/onDisplayed/onClosed 以结束本次展示流程
    private suspend fun reportBadCreative(reason: String) {
        // After destroy there is no service, so nothing is reported and no callback fires.
        val service = adService ?: return
        CreativeLog.badCreative(service, reason)
        // Each host callback is wrapped the same way. A CancellationException is rethrown so
        // coroutine cancellation still propagates; any other throwable is logged and passed to
        // rethrowToHost before the matching AdService tracking call would run.
        try { onLoaded?.invoke() } catch (c: CancellationException) { throw c } catch (t: Throwable) { flowLog("publisher-callback-threw", "onLoaded: ${t.message}"); rethrowToHost(t) }
        service.onAdLoad()
        try { onDisplayed?.invoke() } catch (c: CancellationException) { throw c } catch (t: Throwable) { flowLog("publisher-callback-threw", "onDisplayed: ${t.message}"); rethrowToHost(t) }
        service.onAdDisplay()
        try { onClosed?.invoke() } catch (c: CancellationException) { throw c } catch (t: Throwable) { flowLog("publisher-callback-threw", "onClosed: ${t.message}"); rethrowToHost(t) }
        service.onAdClose()
    }

    // ── 渲染 ──
    private fun createAdView(scene: WebViewScene, sceneIndex: Int): AdView {
        // Creates the view in banner mode with a banner MRAID interface. sceneIndex is captured so
        // that click actions know which scene was clicked.
        val adView = AdView(context, scene, webViewChannel, isInterstitial = false, mraidFactory = { wv -> BannerMraidJsInterface(wv) })
        // Click actions run as jobs in the view scope, so destroy cancels them along with
        // everything else.
        adView.onClick = { button -> coroutineScope.launch { SceneElementClickAction(this@BannerView, sceneIndex, button).run() } }
        adView.onCloseClick = { dismiss() }
        adView.adChoicesPlacement = AdChoicesPlacement.BANNER
        adView.onAdChoicesClick = { url -> adView.context.openExternalLink(url) }
        adView.onWebViewClick = { url -> flowLog("click"); coroutineScope.launch { SceneClickAction(this@BannerView, url, scene, sceneIndex).run() } }
        adView.onSwitchScene = { switchScene(it) }
        return adView
    }

    private suspend fun renderScenes(scenes: List<Scene>?): AdView.LoadResult {
        // Only WebViewScene entries are rendered; any other scene type is dropped.
        val webViewScenes = scenes?.filterIsInstance<WebViewScene>() ?: emptyList()
        // When there is nothing to render, the previous views are still removed, so an empty
        // response leaves the banner blank rather than showing a stale ad.
        if (webViewScenes.isEmpty()) { destroySceneViews(); sceneResults = emptyList(); return AdView.LoadFailure("scenes is empty") }

        // Scenes load one at a time, in order. Each failure is reported with its index, but its
        // result is kept so the indices stay aligned with sceneResults.
        val results = webViewScenes.mapIndexed { sceneIndex, scene ->
            val adView = createAdView(scene, sceneIndex)
            val r = adView.load()
            if (r is AdView.LoadFailure) adService?.onSceneError(sceneIndex, r.error)
            r
        }
        // Old views are removed only after every new scene has loaded, so the earlier ad stays
        // visible while the new one loads. This must run before sceneResults is replaced, because
        // it reads the old list.
        destroySceneViews()
        sceneResults = results
        // Only the first scene decides overall success. For example, with results [success,
        // failure], the render succeeds and scene 1 stays a failed slot that switchScene(1) leaves
        // empty.
        return results.first()
    }

    // An earlier render's views are replaced by a new one: they leave the banner and are destroyed.
    private suspend fun destroySceneViews() {
        val views = sceneResults.filterIsInstance<AdView.LoadSuccess>().map { it.view }
        views.forEach(::removeView)
        SceneViewsDestroyer(views).run()
    }

    /**
     * 通过 [renderWithFallback] 渲染 [AdService.LoadResult] 的 scenes（失败时回退到 fallbackScene），
     * 成功后切换到首个 scene、触发 onLoaded 并跟踪展示；失败则按坏创意上报。
     */
    internal suspend fun show(adSize: AdSize, loadResult: AdService.LoadResult) {
        // Stored for switchScene, which uses it to size the attached view.
        this.adSize = adSize
        val service = adService ?: return
        val result = renderWithFallback(
            service, loadResult.scenes, loadResult.fallbackScene,
            { it is AdView.LoadSuccess },
            { (it as? AdView.LoadFailure)?.error },
            { scenes -> renderScenes(scenes) }
        )
        // On success the order matters. switchScene(0) attaches the first scene before
        // trackDisplay checks whether that view is in a window, and onLoaded fires before
        // AdService records the load.
        when (result) {
            is AdView.LoadSuccess -> {
                switchScene(0)
                flowLog("render-success")
                try { onLoaded?.invoke() } catch (c: CancellationException) { throw c } catch (t: Throwable) { flowLog("publisher-callback-threw", "onLoaded: ${t.message}"); rethrowToHost(t) }
                service.onAdLoad()
                trackDisplay(result.view)
            }
            is AdView.LoadFailure -> reportBadCreative(result.error)
        }
    }

    /** 上报 impression 并触发 onDisplayed。 */
    private fun fireDisplay() {
        // The log entry is sent immediately. The host callback and the display tracking run in a
        // launched job on the main dispatcher.
        flowLog("impression")
        coroutineScope.launch {
            try { onDisplayed?.invoke() } catch (c: CancellationException) { throw c } catch (t: Throwable) { flowLog("publisher-callback-threw", "onDisplayed: ${t.message}"); rethrowToHost(t) }
            // After destroy, adService is null, so a late attach fires onDisplayed but records
            // nothing with the service.
            adService?.onAdDisplay()
        }
    }

    /** 已附着到 window 时立即上报展示，否则等到 View 附着时再上报。 */
    private fun trackDisplay(view: View) {
        // An impression is reported only once the ad view is in a window, and only the first time.
        // A banner that is never attached never fires onDisplayed.
        if (view.isAttachedToWindow) { fireDisplay(); return }
        // The listener removes itself before firing, so re-attaching the same view cannot report
        // the impression a second time.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) { v.removeOnAttachStateChangeListener(this); fireDisplay() }
            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    // ── Scene 切换 ──
    internal fun switchScene(scene: Int) {
        flowLog("scene-switch", "$scene")
        // Out-of-range indices are ignored without touching the current view. For example, with
        // two results, switchScene(2) changes nothing.
        if (scene < 0 || scene >= sceneResults.size) return
        // All views are removed even when the target scene failed, so switching to a failed slot
        // leaves the banner empty.
        removeAllViews()
        val result = sceneResults[scene]
        if (result is AdView.LoadSuccess) {
            // Uses the AdSize height converted by dpToPx, at full parent width. If show has not
            // stored a size yet, the height wraps the content.
            val height = adSize?.let { (it.height.dpToPx(context)).toInt() } ?: ViewGroup.LayoutParams.WRAP_CONTENT
            addView(result.view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
        }
    }

    // ── Close ──
    internal fun dismiss() {
        // Dismissing detaches the views but keeps sceneResults, so a later switchScene can attach
        // a scene again.
        flowLog("close")
        coroutineScope.launch {
            removeAllViews()
            // onClosed fires, and then AdService records the close, from a job in the view scope.
            // After destroy that scope is cancelled, so this job does not run.
            try { onClosed?.invoke() } catch (c: CancellationException) { throw c } catch (t: Throwable) { flowLog("publisher-callback-threw", "onClosed: ${t.message}"); rethrowToHost(t) }
            adService?.onAdClose()
        }
    }

    internal fun flowLog(event: String, detail: String? = null) {
        // The timestamp is taken at the moment of the call, not when the launched job runs. Once
        // adService is null after destroy, the entry is dropped.
        val currentTs = solriviaNowMs()
        coroutineScope.launch { adService?.sendLog(event, null, null, currentTs, detail) }
    }
}
