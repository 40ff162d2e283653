/*
 * Helpers that bound nullable doubles to the unit range and round them to two decimals.
 */
package com.solrivia.mobile.js

import java.math.BigDecimal
import java.math.RoundingMode

fun clamp01(value: Double?): Double? = when {
	value == null || value.isNaN() -> null
	value < 0 -> 0.0
	value > 1 -> 1.0
	else -> value
}

/**
 * BigDecimal.valueOf uses the double's shortest decimal text, so 2.675 rounds HALF_UP to 2.68.
 */
fun round2(value: Double?): Double? = value?.let { BigDecimal.valueOf(it) }
	?.setScale(2, RoundingMode.HALF_UP)
	?.toDouble()

/**
 * Null counts as 0, so 128 with max 255.0 gives about 0.502.
 */
fun from0to255ToUnit(value: Int?, max: Double): Double = (value ?: 0) / max

@JvmName("clamp01Of")
fun Double?.clamp01(): Double? = clamp01(this)

@JvmName("round2Of")
fun Double?.round2(): Double? = round2(this)
