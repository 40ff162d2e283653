/*
 * Gives each ad format the default anchor edges, margin and box size in dp for its AdChoices
 * marker; both box sizes are a base size times 1.44.
 */
package com.solrivia.mobile.ads

import com.solrivia.mobile.ads.scene.Position

enum class AdChoicesPlacement(
    val defaultPositions: List<Position>,
    val defaultMarginDp: Double,
    val defaultBoxDp: Double,
) {
    BANNER(listOf(Position.BOTTOM, Position.RIGHT), 2.0, 15.0 * 1.44),
    INTERSTITIAL(listOf(Position.BOTTOM, Position.LEFT), 4.0, 25.0 * 1.44),
}
