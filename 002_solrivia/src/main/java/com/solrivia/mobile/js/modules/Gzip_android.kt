/*
 * Compresses bytes with gzip in memory.
 */
package com.solrivia.mobile.js.modules

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

internal fun gzip(bytes: ByteArray): ByteArray {
    // Empty input returns the same array, not a gzip header.
    if (bytes.isEmpty()) return bytes

    val output = ByteArrayOutputStream()
    // Closing through use writes the gzip trailer before the output is read.
    GZIPOutputStream(output).use { gzip ->
        gzip.write(bytes)
    }
    return output.toByteArray()
}
