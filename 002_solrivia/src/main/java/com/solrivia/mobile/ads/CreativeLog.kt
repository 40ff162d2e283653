/*
 * Reports failed creatives and fallback displays to the ad service, each with its own log tag and
 * error code.
 */
package com.solrivia.mobile.ads

import com.solrivia.mobile.logger.ErrorCode

object CreativeLog {

    suspend fun badCreative(adService: AdService, error: String?) {
        adService.sendLog("bad-creative", ErrorCode.BAD_CREATIVE, error)
    }

    suspend fun fallbackShown(adService: AdService) {
        adService.sendLog("fallback-shown", ErrorCode.FALLBACK_SHOWN, null)
    }
}
