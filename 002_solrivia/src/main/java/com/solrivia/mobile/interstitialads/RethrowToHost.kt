package com.solrivia.mobile.interstitialads

import android.os.Handler
import android.os.Looper

/**
 * Hands an exception thrown by a publisher callback back to the host: it is re-thrown on the main
 * looper, outside the SDK's own handlers. Returns at once, so the caller carries on.
 */
internal fun rethrowToHost(t: Throwable) {
    Handler(Looper.getMainLooper()).post { throw t }
}
