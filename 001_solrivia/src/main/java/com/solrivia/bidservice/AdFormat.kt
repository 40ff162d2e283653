/*
 * Lists the ad formats, with NONE for when there is no format.
 */
package com.solrivia.bidservice

enum class AdFormat {
  BANNER,
  INTERSTITIAL,
  NATIVE,
  VAST,
  REWARDED,
  NONE,
}
