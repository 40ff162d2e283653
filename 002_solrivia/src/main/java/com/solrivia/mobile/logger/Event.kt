/*
 * Fixed string names for log events, grouped by the section comments; the object is internal, so
 * only this module can use them. Several names also exist in ErrorCode (NO_FILL, BID, NURL_FAIL,
 * BURL_FAIL, LURL_FAIL, BID_TIMEOUT, BAD_CREATIVE, FALLBACK_SHOWN), but nothing in code ties a
 * string to its number.
 */
package com.solrivia.mobile.logger

/**
 * Machine-readable event names for SDK and ad logs.
 */
internal object Event {
    // — SDK lifecycle —
    const val SDK_STARTED = "sdk-started"
    const val IP_RESOLVED = "ip-resolved"
    const val BID_TOKEN_FETCHED = "bid-token-fetched"
    const val SCENE_PARSED = "scene-parsed"
    const val ALCS_LOG = "alcs-log"
    const val ADAPTER_LOAD = "adapter-load"
    const val ADAPTER_SHOW = "adapter-show"
    const val ADAPTER_CALLBACK_FAILED = "adapter-callback-failed"

    // — Ad load / show —
    const val AD_LOAD_STARTED = "ad-load-started"
    const val BID_REQUESTED = "bid-requested"
    const val BID = "bid"
    /**
     * Both floor outcomes share the bid- prefix, so a filter on that prefix catches them together
     * with bid-requested and bid-failed, though not the bare value bid.
     */
    const val BID_REJECTED_LESS_FLOOR = "bid-rejected-less-floor"
    const val BID_PASSED_MORE_THAN_FLOOR = "bid-passed-more-than-floor"
    const val BID_FAILED = "bid-failed"
    const val NO_FILL = "no-fill"
    const val AD_LOADED = "ad-loaded"
    const val AD_SHOWN = "ad-shown"
    const val AD_SHOW_FAILED = "ad-show-failed"
    const val ATTRIBUTION_FAILED = "attribution-failed"

    // — Tracking —
    const val NURL_FAIL = "nurl-fail"
    const val BURL_FAIL = "burl-fail"
    const val LURL_FAIL = "lurl-fail"

    // — Bidding / Auction —
    const val BID_TIMEOUT = "bid-timeout"
    const val BID_NETWORK_FAILED = "bid-network-failed"

    // — Scene —
    const val SCENE_FAILED = "scene-failed"

    const val SCENE_CLICKED = "scene-clicked"
    const val AD_CLICKED = "ad-clicked"

    const val AD_CLOSED = "ad-closed"

    const val BAD_CREATIVE = "bad-creative"
    const val FALLBACK_SHOWN = "fallback-shown"

    // - Base Engine Errors
    const val ENGINE_BASE_GET_INFO = "engine-base-get-info-failed"
    const val ENGINE_BASE_GET_BUNDLE_STATUS = "engine-base-bundle-status-failed"
    const val ENGINE_BASE_READ_BRIDGE_MESSAGES = "engine-base-read-bridge-failed"

    // - Engine Errors
    const val ENGINE_BASE_READ_BRIDGE_MESSAGES_NON_JSON = "engine-base-bridge-non-json"
    const val BUNDLE_SOURCE_LOAD = "bundle-source-load-failed"
    const val BUNDLE_CACHE_WRITE_FAIL = "bundle-cache-write-failed"
    const val BUNDLE_CACHE_READ_FAIL = "bundle-cache-read-failed"
    const val INFO_CACHE_READ_FAIL = "info-cache-read-failed"

    // - Android Engine Errors
    const val ENGINE_ANDROID_ON_TERMINATED = "engine-android-terminated"
    const val ENGINE_ANDROID_JS_BUNDLE_NOT_LOADED = "engine-android-bundle-not-loaded"
    const val ENGINE_ANDROID_EVALUATE_ERROR = "engine-android-evaluate-failed"

    // - iOS Engine Errors
    const val ENGINE_IOS_EXCEPTION = "engine-ios-exception"
    const val ENGINE_IOS_JS_BUNDLE_NOT_LOADED = "engine-ios-bundle-not-loaded"
    const val ENGINE_IOS_EVALUATE_ERROR = "engine-ios-evaluate-failed"
}
