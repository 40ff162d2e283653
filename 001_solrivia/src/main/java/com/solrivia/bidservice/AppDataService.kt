package com.solrivia.bidservice

/**
 * Supplies AppData. The Android implementation returns defaults instead of throwing when a lookup
 * fails.
 */
interface AppDataService {
  /** Returns the app data. */
  fun getAppData(): AppData
}
