package com.solrivia.credentials

import android.content.Context
import android.preference.PreferenceManager

/** Small values kept on the device, in the app's default preferences. */
@Suppress("DEPRECATION")
object Utilities {
    fun readStringLocalData(context: Context, key: String): String? =
        PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)

    fun saveStringLocalData(context: Context, key: String, value: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply()
    }
}
