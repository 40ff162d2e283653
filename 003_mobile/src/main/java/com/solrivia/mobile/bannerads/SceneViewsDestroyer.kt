/*
 * Destroys each scene view in turn, and a failure in one does not stop the rest.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdView

internal class SceneViewsDestroyer(private val sceneViews: List<AdView>) {
    suspend fun run() {
        sceneViews.forEach { adView -> runCatching { adView.destroy() } }
    }
}
