package com.solrivia.mobile.ads

/**
 * Each log name is sent with its own fixed numeric code.
 */
object CreativeLog {

    suspend fun badCreative(adService: AdService, error: String?) {
        adService.sendLog("bad-creative", 30003, error)
    }

    suspend fun fallbackShown(adService: AdService) {
        adService.sendLog("fallback-shown", 30004, null)
    }
}
