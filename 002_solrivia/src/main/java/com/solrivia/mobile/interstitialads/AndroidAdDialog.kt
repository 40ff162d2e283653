/*
 * Builds one InterstitialView per web-view scene, loads each, and keeps the results so that show
 * can pass the loaded views to InterstitialAdActivity. Load, show and dismiss share the
 * sceneResults list: load replaces it, show reads it, and dismiss or destroy release the views and
 * empty it. Each scene's callbacks reach the caller together with that scene's index.
 */
package com.solrivia.mobile.interstitialads

import android.content.Context
import com.solrivia.mobile.ads.AdView
import com.solrivia.mobile.ads.WebViewChannel
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.js.ktx.toColor
import com.solrivia.mobile.ktx.openExternalLink

internal class AndroidAdDialog(
    private val context: Context,
    private val webViewChannel: WebViewChannel,
) : AdDialog {

    /**
     * Holds the results of the last successful load in scene order. It is empty before any load
     * and after destroy, dismiss or a failed load, and show treats an empty list as nothing
     * loaded.
     */
    private var sceneResults: List<AdView.LoadResult> = emptyList()

    // The activity holds the shown list only weakly, so the dialog keeps it until its views are
    // released.
    private var shownViews: List<AdView> = emptyList()

    override suspend fun load(loadProps: AdDialog.LoadProps, events: AdDialog.Events): AdDialog.LoadResult {
        // Scenes that are not WebViewScene are dropped before indexing, so sceneIndex counts only
        // web-view scenes: with scenes [other, webA, webB], webB reports index 1.
        val sceneResults = loadProps.scenes.orEmpty()
            .filterIsInstance<WebViewScene>()
            .mapIndexed { sceneIndex, scene ->
                InterstitialView(context, scene, webViewChannel).apply {
                    onClick = { button ->
                        events.onClick?.invoke(sceneIndex, button)
                    }
                    onWebViewClick = { url ->
                        events.onWebViewClick?.invoke(sceneIndex, url)
                    }
                    onSwitchScene = ::switchScene
                    onAdChoicesClick = { url -> context.openExternalLink(url) }
                }.load().apply {
                    // A failing scene is reported to onError at once, even when the load as a
                    // whole later succeeds.
                    if (this is AdView.LoadFailure) {
                        events.onError?.invoke(sceneIndex, this.error)
                    }
                }
            }

        if (sceneResults.isEmpty()) {
            destroySceneViews()
            return AdDialog.LoadFailure("scenes is empty")
        }

        // Only the first scene decides the overall result. With [success, failure] the load
        // succeeds and show later displays just the first view; with [failure, success] the load
        // fails and the successful second view is destroyed as well.
        return when (val sceneRes = sceneResults.first()) {
            is AdView.LoadSuccess -> {
                // Release views from a previous load before keeping the new ones
                destroySceneViews()
                this.sceneResults = sceneResults
                AdDialog.LoadSuccess
            }
            is AdView.LoadFailure -> {
                // The new results were never stored, so they are destroyed here. destroySceneViews
                // then clears whatever a previous load left behind.
                destroyViews(sceneResults)
                destroySceneViews()
                AdDialog.LoadFailure(sceneRes.error)
            }
        }
    }

    override fun destroy() {
        destroySceneViews()
    }

    private fun destroySceneViews() {
        destroyViews(sceneResults)
        sceneResults = emptyList()
        shownViews = emptyList()
    }

    private fun destroyViews(results: List<AdView.LoadResult>) {
        // Each destroy runs inside runCatching, so a view that throws does not stop the remaining
        // views from being released.
        results.filterIsInstance<AdView.LoadSuccess>().forEach { runCatching { it.view.destroy() } }
    }

    override fun show(props: AdDialog.ShowProps, events: AdDialog.ShowEvents) {
        if (sceneResults.isEmpty()) {
            events.onError?.invoke("nothing loaded")
            return
        }

        // The list is stored in shownViews before the emptiness check, so the dialog holds a
        // strong reference while the activity shows the views.
        val views = sceneResults.filterIsInstance<AdView.LoadSuccess>().map { it.view }.also { shownViews = it }
        if (views.isEmpty()) {
            events.onError?.invoke("nothing loaded")
            return
        }

        InterstitialAdActivity.start(
            context = context,
            content = views,
            props = InterstitialAdActivity.Props(
                preventCloseOnBackPress = props.preventSystemClose,
                backgroundColor = props.backgroundColor?.toColor(),
                events = events,
            ),
        )
    }

    override fun switchScene(scene: Int) {
        InterstitialAdActivity.switchScene(scene)
    }

    /**
     * The activity is closed first, and only then are the views destroyed and the references
     * dropped.
     */
    override fun dismiss() {
        InterstitialAdActivity.dismiss()
        destroySceneViews()
    }
}
