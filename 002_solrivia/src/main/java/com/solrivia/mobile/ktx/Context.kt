package com.solrivia.mobile.ktx

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * Opens [url] via [Intent.ACTION_VIEW]. Best-effort: a malformed URL or a missing handler is
 * logged and swallowed.
 */
fun Context.openExternalLink(url: String) {
    // Using applicationContext means the activity is always started from a non-Activity Context,
    // which is why FLAG_ACTIVITY_NEW_TASK is added.
    val context = applicationContext
    try {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
            // Needed when a non-Activity Context is used to start the activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Throws ActivityNotFoundException when no app handles the URI, which the catch below
        // logs.
        context.startActivity(intent)
    } catch (e: Throwable) {
        Log.w("Context.openExternalLink", "Unable to open click url $url. Error: ${e.message}")
    }
}
