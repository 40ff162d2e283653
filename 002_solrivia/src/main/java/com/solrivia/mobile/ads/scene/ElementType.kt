/*
 * Serializable element kinds, written as Button and AdChoicesOverlay in serialized form.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ElementType {

    @SerialName("Button")
    BUTTON,

    @SerialName("AdChoicesOverlay")
    AD_CHOICES_OVERLAY
}
