package com.solrivia.mobile

import android.os.Build

internal val PLATFORM: String = BuildKonfig.PLATFORM

internal val SDK_VERSION: String = BuildKonfig.VERSION

internal val OS_VERSION: String = Build.VERSION.SDK_INT.toString()

/**
 * RELEASE can be null, so fall back to an empty string.
 */
internal val OS_VERSION_NAME: String = Build.VERSION.RELEASE ?: ""

/** Turns on debug console output and HTTP logging in any build that is not prod. */
internal val IS_DEBUG: Boolean = BuildKonfig.JS_ENV != "prod"

/** Epoch milliseconds, the timestamp sent to JS. */
internal fun solriviaNowMs(): Long = com.solrivia.mobile.logger.nowMillis()
