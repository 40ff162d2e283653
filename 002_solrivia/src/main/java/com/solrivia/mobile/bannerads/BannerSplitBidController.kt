/*
 * Adapts the shared SplitBidFlow for banners. The suspend bid wraps each successful AdService
 * result, together with its size, in a ShowDescriptor. load returns a won result to the flow,
 * which later reports it through onRender or onFailed. Those lambdas read the callback properties
 * only when they fire, so callbacks assigned after construction still take effect. destroy raises
 * a flag that the flow polls and then clears the flow. Log events are timestamped right away and
 * sent in coroutines on the same scope.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.BidResult
import com.solrivia.mobile.SplitBidFlow
import com.solrivia.mobile.solriviaNowMs
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 横幅拆层竞价控制器（[SplitBidFlow] 适配）。
 *
 * 生命周期：[bid] → [load] → [onRender]；展示回传走 [routeDisplayTracking]。
 */
class BannerSplitBidController(
    private val adService: AdService,
    private val scope: CoroutineScope,
) {
    /** 默认作用域：主线程 + SupervisorJob，未捕获异常仅打印。 */
    constructor(adService: AdService) : this(
        adService,
        CoroutineScope(
            Dispatchers.Main + CoroutineName("SolriviaBannerSplitBid") + SupervisorJob() + crashHandler
        ),
    )

    /**
     * Travels from bid through the flow to onRender. It pairs the chosen size with the successful
     * service result.
     */
    class ShowDescriptor(
        val adSize: AdSize,
        val result: AdService.Result.Success,
    )

    /** 拆层交付事件，由 [flow] 回调。 */
    var onRender: ((requestId: String, descriptor: ShowDescriptor) -> Unit)? = null
    /**
     * A null handler means the flow's failure reports are silently dropped.
     */
    var onFailed: ((error: String) -> Unit)? = null

    /**
     * Volatile because the flow's isDestroyed lambda may read this flag from a coroutine on a
     * different thread from the one calling destroy.
     */
    @Volatile
    private var isDestroyed = false

    /** 拆层状态机与对账由共享 [SplitBidFlow] 负责。 */
    private val flow: SplitBidFlow<ShowDescriptor> = SplitBidFlow(
        scope = scope,
        adService = adService,
        flowLog = ::flowLog,
        isDestroyed = { isDestroyed },
        onFailed = { error -> onFailed?.invoke(error) },
        startRender = { requestId, descriptor -> onRender?.invoke(requestId, descriptor) },
    )

    /** 竞价并预载，不展示；结果经 [callback] 回传。 */
    fun bid(loadParams: AdService.LoadParams, callback: (BidResult) -> Unit) {
        // The trailing lambda runs the suspend overload below. The flow receives callback so it
        // can deliver the resulting BidResult.
        flow.bid(callback) { bid(loadParams) }
    }

    /** 挂起版 [bid]：竞价 + 预载，结果直接返回；未指定 adSize 时取 320x50。 */
    suspend fun bid(loadParams: AdService.LoadParams): BidResult =
        flow.bid(loadParams) { success ->
            ShowDescriptor(
                adSize = loadParams.adSize ?: AdSize.BANNER_320x50,
                result = success,
            )
        }

    /** 展示已竞得的结果，交由 [SplitBidFlow.load] 处理。 */
    fun load(bidResult: BidResult.Success) {
        flow.load(bidResult)
    }

    fun destroy() {
        // Makes destroy idempotent, so a second call returns before clearing the flow again.
        if (isDestroyed) return
        // Set before clear, so any isDestroyed check made while the flow clears already sees true.
        isDestroyed = true
        flow.clear()
    }

    /**
     * 横幅展示回传走 [AdService.setDisplayedBid]；未被接受时仅记日志。
     */
    internal suspend fun routeDisplayTracking(requestId: String) {
        // A false return is neither retried nor surfaced to callers. It only produces a
        // bidding-load log event.
        val accepted = adService.setDisplayedBid(requestId)
        if (!accepted) flowLog("bidding-load", "setDisplayedBid evaluate failed")
    }

    /**
     * 内部错误边界（[SplitBidFlow.renderGuard] 转调）。
     */
    internal suspend fun <R> renderGuard(
        onError: suspend (Throwable) -> R,
        render: suspend () -> R,
    ): R = flow.renderGuard(onError, render)

    private fun flowLog(eventType: String, extraInfo: String? = null) {
        // Captured synchronously so the log records when the event happened, not when the launched
        // coroutine runs.
        val occurredAtMs = solriviaNowMs()
        // Fire-and-forget on the controller's scope. With the one-argument constructor, a failing
        // send reaches crashHandler, which only prints the stack trace.
        scope.launch { adService.sendLog(eventType, null, null, occurredAtMs, extraInfo) }
    }

    /**
     * One handler instance is shared by every controller built with the one-argument constructor.
     */
    private companion object {
        private val crashHandler = CoroutineExceptionHandler { _, e -> e.printStackTrace() }
    }
}
