package com.solrivia.mobile

/** Decides whether ads are requested in test mode; [fallback] is the caller's own setting. */
interface TestModeHelper {
    fun isTestMode(fallback: Boolean?): Boolean?
}
