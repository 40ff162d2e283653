package com.solrivia.mobile.ktx

import android.content.Context
import android.util.TypedValue
import kotlin.math.roundToInt

/**
 * Converts a device-independent-pixel value to raw pixels, using the device's display
 * density. `Int.dpToPx(ctx)` == `TypedValue.applyDimension(DIP, this, displayMetrics)`.
 */
fun Number.dpToPx(context: Context): Float =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        toFloat(),
        context.resources.displayMetrics,
    )

/**
 * Inverse of dpToPx, rounded to nearest: 300f px at density 2.0 gives 150, 3f gives 2.
 */
fun Float.pxToDp(context: Context): Int =
    ((this / context.resources.displayMetrics.density).roundToInt())

/**
 * Int divided by Float density is a Float division, so nothing truncates before rounding.
 */
fun Int.pxToDp(context: Context): Int =
    ((this / context.resources.displayMetrics.density).roundToInt())
