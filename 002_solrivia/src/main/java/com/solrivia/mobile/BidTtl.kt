/*
 * Uses the given expiry in seconds when positive, otherwise 600.
 */
package com.solrivia.mobile

internal object BidTtl {
    const val DEFAULT_SEC: Int = 600 // 10 min

    fun resolveSec(expSec: Int?): Int {
        return expSec?.takeIf { it > 0 } ?: DEFAULT_SEC
    }
}
