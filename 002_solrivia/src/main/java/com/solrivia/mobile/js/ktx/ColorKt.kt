package com.solrivia.mobile.js.ktx

import com.solrivia.mobile.ads.scene.Color

/**
 * Converts a [Color] object to Android's color integer representation.
 *
 * The conversion is only performed if all RGB components (r, g, b) are present.
 * If any of the components are null, this function will return null.
 *
 * The alpha component (a) is optional and defaults to 1.0 (fully opaque) if not provided.
 *
 * @return The Android color integer representation as an Int, or null if RGB components are missing.
 */
fun Color.toColor(): Int? {
    // Check if all required RGB components are present
    if (r != null && g != null && b != null) {
        // Normalize RGB values from [0, 255] to [0, 1] range for Color.argb
        val red = r.toFloat() / 255
        // Example: r = 255, g = 128, b = 0 give 1.0, about 0.502 and 0.0. Alpha is passed through
        // undivided, so it must already be a 0 to 1 fraction.
        val green = g.toFloat() / 255
        val blue = b.toFloat() / 255

        // Alpha defaults to 1.0 (fully opaque) if not specified
        val alpha = a?.toFloat() ?: 1.0F

        // Convert to Android color integer representation
        return android.graphics.Color.argb(alpha, red, green, blue)
    }

    // Return null if any RGB component is missing
    return null
}
