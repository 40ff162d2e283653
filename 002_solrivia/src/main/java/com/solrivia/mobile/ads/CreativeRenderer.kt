package com.solrivia.mobile.ads

import com.solrivia.mobile.ads.scene.Scene

// Renders the scenes; on failure logs a bad creative and renders the fallback scene instead.
suspend fun <T> renderWithFallback(
    adService: AdService,
    scenes: List<Scene>?,
    fallbackScene: Scene?,
    isSuccess: (T) -> Boolean,
    errorOf: (T) -> String?,
    render: suspend (List<Scene>?) -> T,
): T {
    val primary = render(scenes)
    // With no fallback scene, a failed primary result is returned unchanged and nothing is logged.
    if (isSuccess(primary) || fallbackScene == null) return primary
    CreativeLog.badCreative(adService, errorOf(primary))
    val fb = render(listOf(fallbackScene))
    // A failed fallback is returned without a second log.
    if (isSuccess(fb)) CreativeLog.fallbackShown(adService)
    return fb
}
