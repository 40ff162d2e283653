package com.solrivia.mobile.legacy

import android.util.Log

/** Error logging under the SDK's tag, or under the caller's. */
object LogUtil {
    private const val TAG = "Solrivia"

    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun error(msg: String) {
        Log.e(TAG, msg)
    }
}
