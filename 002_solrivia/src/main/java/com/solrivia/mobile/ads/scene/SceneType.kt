/*
 * Serializable enum of scene kinds, with one kind declared.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SceneType {
    /**
     * Serialized as WebView instead of the constant name WEB_VIEW.
     */
    @SerialName("WebView") WEB_VIEW,
}
