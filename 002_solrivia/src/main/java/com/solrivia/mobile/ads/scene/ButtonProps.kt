/*
 * Serializable button properties, an Element subtype registered under the "Button" serial name.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so payloads may omit any key.
 */
@Serializable
@SerialName("Button")
data class ButtonProps(
    override val type: ElementType? = ElementType.BUTTON,
    val action: ButtonAction? = null,
    val tintColor: Color? = null,
    val disableDefaultBehavior: Boolean? = null,
) : Element()
