/*
 * Destroys each scene view in list order as a suspend action.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdView
import kotlinx.coroutines.CoroutineScope

private class DestroySceneViews(private val sceneViews: List<AdView>) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        sceneViews.forEach { view ->
            try {
                // Any throwable is swallowed, so one failing view cannot stop the later views from
                // being destroyed.
                view.destroy()
            } catch (_: Throwable) {
            }
        }
    }
}
