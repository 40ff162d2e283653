/*
 * Holds an ad's width and height, with a preset 320 by 50 banner.
 */
package com.solrivia.bidservice

data class AdSize(val width: Int, val height: Int) {
  companion object {
    val BANNER_320x50 = AdSize(320, 50)
  }
}
