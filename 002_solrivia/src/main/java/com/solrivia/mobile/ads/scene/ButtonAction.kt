/*
 * Serializable button actions, of which closing is the only one.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.Serializable

@Serializable
enum class ButtonAction {
    CLOSE
}
