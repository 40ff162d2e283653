/*
 * Serializable sealed base whose subclasses each must expose a nullable scene type.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.Serializable

@Serializable
sealed class Scene {
    abstract val type: SceneType?
}
