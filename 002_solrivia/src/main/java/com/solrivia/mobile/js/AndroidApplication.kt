package com.solrivia.mobile.js

import android.content.Context
import com.solrivia.mobile.js.modules.ApplicationBase
import com.solrivia.mobile.ktx.openExternalLink

/** Opens the bundle's urls with an ACTION_VIEW intent. */
internal class AndroidApplication(private val context: Context) : ApplicationBase() {
    override fun openUrl(url: String) {
        context.openExternalLink(url)
    }
}
