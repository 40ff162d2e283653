/*
 * Six placement values: four edges plus vertical and horizontal centering.
 */
package com.solrivia.mobile.ads.scene

enum class Position { TOP, RIGHT, BOTTOM, LEFT, CENTER_VERTICAL, CENTER_HORIZONTAL }
