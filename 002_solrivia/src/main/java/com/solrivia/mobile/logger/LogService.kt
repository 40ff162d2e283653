package com.solrivia.mobile.logger

/**
 * Sink for log events. Only send must be implemented; onDestroy is a no-op by default, so
 * implementations holding no resources can leave it out.
 */
interface LogService {
    /**
     * Suspending, so it must be called from a coroutine or another suspend function.
     */
    suspend fun send(event: LogEvent)

    /**
     * Release resources used by the logger. Does nothing by default.
     */
    suspend fun onDestroy() {}
}

/** Current time in epoch milliseconds, the [LogEvent.timestamp] of each event. */
fun nowMillis(): Long = System.currentTimeMillis()

/** Event for a failed bundle load, tagged with [ErrorCode.BUNDLE_LOAD]. */
fun kotlinBundleLoadError(
    eventName: String,
    error: String?,
    ctx: LogContext = LogContext(),
): LogEvent = kotlinSdkEvent(eventName, error, ctx, ErrorCode.BUNDLE_LOAD)

/**
 * Generic factory for any Kotlin SDK error/event.
 *
 * [error] is a free-text diagnostic; [errorCode] is an optional numeric code,
 * `null` by default.
 */
fun kotlinSdkEvent(
    eventName: String,
    error: String? = null,
    ctx: LogContext = LogContext(),
    errorCode: Int? = null,
): LogEvent = LogEvent(
    source = LogSource.KOTLIN,
    eventName = eventName,
    timestamp = nowMillis(),
    appKey = ctx.appKey,
    bundle = ctx.bundle,
    os = ctx.os,
    osv = ctx.osv,
    ifa = ctx.ifa,
    uniqueId = ctx.uniqueId,
    displayManagerVer = ctx.displayManagerVer,
    appVersion = ctx.appVersion,
    errorCode = errorCode,
    error = error,
)
