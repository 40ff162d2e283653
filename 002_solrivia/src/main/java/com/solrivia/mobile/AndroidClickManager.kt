package com.solrivia.mobile

import android.content.Context
import com.solrivia.mobile.ads.scene.BidExtAak
import com.solrivia.mobile.ads.scene.BidExtClickBrowser
import com.solrivia.mobile.ads.scene.BidExtSkadn
import com.solrivia.mobile.ktx.openExternalLink

internal class AndroidClickManager(
    private val context: Context
) : ClickManager {

    override fun processClick(
        url: String?,
        clickBrowser: BidExtClickBrowser?,
        aak: BidExtAak?,
        skadn: BidExtSkadn?
    ) {
        // Only clickBrowser chooses the opener. NATIVE with a null URL does nothing.
        when (clickBrowser) {
            // Native: open the URL via the system intent
            BidExtClickBrowser.NATIVE -> {
                if (url != null) {
                    context.openExternalLink(url)
                }
            }
            // Embedded or unspecified: try the embedded URL opener; fall back to the system intent if it failed
            else -> {
                // Returns false for a null or blank URL or a failed launch. A blank URL still
                // reaches the system intent.
                if (!AndroidEmbeddedURLOpener.openUrl(context, url)) {
                    url?.let { context.openExternalLink(it) }
                }
            }
        }
    }
}
