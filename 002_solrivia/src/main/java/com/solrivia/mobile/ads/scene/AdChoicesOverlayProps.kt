package com.solrivia.mobile.ads.scene

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Props for AdChoicesOverlay component.
 */
@Serializable
@SerialName("AdChoicesOverlay")
data class AdChoicesOverlayProps(
  override val type: ElementType? = ElementType.AD_CHOICES_OVERLAY,
  val url: String
) : Element()
