package com.solrivia.mobile

import com.solrivia.mobile.ads.scene.BidExtAak
import com.solrivia.mobile.ads.scene.BidExtClickBrowser
import com.solrivia.mobile.ads.scene.BidExtSkadn

/**
 * Handles ad-click navigation.
 */
interface ClickManager {
    /**
     * @param url          click destination URL produced by the ad
     * @param clickBrowser `clickBrowser` value from the bid extension
     * @param aak          optional AdAttributionKit data from the bid extension
     * @param skadn        optional SKAdNetwork data from the bid extension
     */
    fun processClick(
        url: String?,
        clickBrowser: BidExtClickBrowser?,
        aak: BidExtAak? = null,
        skadn: BidExtSkadn? = null,
    )
}
