package com.solrivia.mobile

import android.os.Build

internal actual val PLATFORM: String = BuildKonfig.PLATFORM

internal actual val SDK_VERSION: String = BuildKonfig.VERSION

internal actual val OS_VERSION: String = Build.VERSION.SDK_INT.toString()

/**
 * RELEASE can be null, so fall back to an empty string.
 */
internal actual val OS_VERSION_NAME: String = Build.VERSION.RELEASE ?: ""
