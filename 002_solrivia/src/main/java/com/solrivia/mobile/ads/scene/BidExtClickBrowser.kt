package com.solrivia.mobile.ads.scene

import kotlinx.serialization.Serializable

/**
 * Bid ext setting for the browser used to open clicks
 */

@Serializable(with = ClickBrowserSerializer::class)
enum class BidExtClickBrowser(val value: Int) {
  DEFAULT(0), NATIVE(1), EMBEDDED(2);

  companion object {
    /**
     * Returns null when value is null or matches no entry, so callers must handle absence.
     */
    fun fromValue(value: Int?): BidExtClickBrowser? =
      BidExtClickBrowser.values().firstOrNull { it.value == value }
  }
}
