/*
 * Sealed serializable base for scene elements, holding size, positions, margins and visibility
 * fields shared by every subclass; each is nullable and read-only outside the class.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.Serializable

@Serializable
sealed class Element {
    var size: Size? = null
        private set
    var position: List<Position>? = null
        private set
    var marginTop: Double? = null
        private set
    var marginRight: Double? = null
        private set
    var marginBottom: Double? = null
        private set
    var marginLeft: Double? = null
        private set
    var visible: Boolean? = null
        private set
    var visibleDelayMs: Long? = null
        private set

    /**
     * Each subclass supplies its own element kind.
     */
    abstract val type: ElementType?

}
