package com.solrivia.mobile.js

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.solrivia.mobile.js.modules.LocalStorageBase

/**
 * Local storage backed by [SharedPreferences].
 *
 * Stores string values keyed by arbitrary names. Includes a workaround: if a ClassCastException
 * occurs (e.g., value type mismatch), the entry is removed and null is returned, which prevents
 * a crash on legacy or corrupted preferences.
 *
 * @see LocalStorageBase
 */
@Suppress("unused")
class AndroidLocalStorage(context: Context) : LocalStorageBase() {
    /**
     * Lazy, so the preferences file is opened on first read or write rather than in the
     * constructor.
     */
    private val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(context) }

    /**
     * Writes [value] under [key].
     */
    override suspend fun setItem(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    /**
     * @return stored string or null. Handles possible ClassCastException by cleaning up.
     */
    override suspend fun getItem(key: String): String? = try {
        prefs.getString(key, null)
    } catch (e: ClassCastException) {
        // A non-string value stored under this key makes getString throw; removing it lets later
        // reads return null cleanly.
        prefs.edit().remove(key).apply()
        null
    }
}
