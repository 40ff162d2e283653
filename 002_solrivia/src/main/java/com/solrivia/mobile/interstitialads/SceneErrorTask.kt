package com.solrivia.mobile.interstitialads

/**
 * Forwards scene-error reports to the service.
 */
internal class SceneErrorTask(
    private val base: InterstitialAdBase,
    private val sceneIndex: Int,
    private val error: String,
) {
    suspend fun execute() {
        // Forwards the error string unchanged; empty strings are not filtered.
        base.adService.onSceneError(sceneIndex, error)
    }
}
