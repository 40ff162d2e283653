// Stand-in for androidx.browser.customtabs.CustomTabsIntent: an ACTION_VIEW intent carrying the
// Custom Tabs extras, so a browser that supports them opens the url as a tab.
package androidx.browser.customtabs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class CustomTabsIntent private constructor(@JvmField val intent: Intent) {
    fun launchUrl(context: Context, url: Uri) {
        intent.data = url
        context.startActivity(intent)
    }

    class Builder {
        private val intent = Intent(Intent.ACTION_VIEW).putExtras(
            Bundle().apply { putBinder("android.support.customtabs.extra.SESSION", null) },
        )

        fun setShowTitle(showTitle: Boolean) = apply {
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", if (showTitle) 1 else 0)
        }

        fun setUrlBarHidingEnabled(enabled: Boolean) = apply {
            intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", enabled)
        }

        fun build() = CustomTabsIntent(intent)
    }
}
