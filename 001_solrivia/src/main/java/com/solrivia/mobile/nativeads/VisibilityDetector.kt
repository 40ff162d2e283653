package com.solrivia.mobile.nativeads

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * Checks every [VISIBILITY_CHECKING_TIME] ms whether [view] is on screen and tells the listener;
 * a null listener stops the checks.
 */
class VisibilityDetector<T : View>(private val view: T) {
    private val handler = Handler(Looper.getMainLooper())
    private var listener: ((Boolean) -> Unit)? = null

    private val check = object : Runnable {
        override fun run() {
            listener?.invoke(view.isShown && view.getGlobalVisibleRect(Rect()))
            if (listener != null) handler.postDelayed(this, VISIBILITY_CHECKING_TIME)
        }
    }

    fun setOnVisibilityChanged(listener: ((Boolean) -> Unit)?) {
        handler.removeCallbacks(check)
        this.listener = listener
        if (listener != null) handler.postDelayed(check, VISIBILITY_CHECKING_TIME)
    }
}
