/*
 * Remembers the most recently resumed activity, so code without an activity reference can reach
 * the screen in front. It updates only once it is registered as activity lifecycle callbacks.
 */
package com.solrivia.mobile

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Tracks the resumed activity, held weakly so a finished activity is never kept alive.
 */
object ForegroundActivityTracker : Application.ActivityLifecycleCallbacks {
    private var current: WeakReference<Activity>? = null

    /**
     * Null when no activity is resumed or the held activity has been garbage collected.
     */
    fun current(): Activity? = current?.get()

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // Cleared only when the paused activity is the one held, so a pause arriving after another
        // activity has resumed does not erase the newer one.
        if (current?.get() === activity) current = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
