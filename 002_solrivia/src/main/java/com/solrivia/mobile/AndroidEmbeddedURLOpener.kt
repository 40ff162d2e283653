/*
 * Opens a URL in a Chrome Custom Tab and reports success as a Boolean, so a caller can fall back
 * to another way of opening it.
 */
package com.solrivia.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens URLs in an embedded Chrome Custom Tab.
 */
internal object AndroidEmbeddedURLOpener {

    fun openUrl(
        context: Context,
        url: String?
    ): Boolean {
        if (url.isNullOrBlank()) return false

        return try {
            openInCustomTabs(context, url)
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun openInCustomTabs(
        context: Context,
        url: String
    ) {
        val uri = Uri.parse(url)
        val customTabsIntent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setUrlBarHidingEnabled(true)
            .build()

        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        customTabsIntent.launchUrl(context, uri)
    }
}
