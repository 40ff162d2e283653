package com.solrivia.mobile

import android.content.Context
import android.preference.PreferenceManager
import java.util.UUID

/** A unique id for this install, made on first use and kept in the default preferences. */
object UserIdProvider {
    private const val KEY = "solrivia_user_id"

    @Synchronized
    fun getUserId(context: Context): String? {
        @Suppress("DEPRECATION")
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getString(KEY, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY, it).apply() }
    }
}
