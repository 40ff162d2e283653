/*
 * Maps each integration to its name, mediation source and development platform.
 */
package com.solrivia.mobile

enum class SdkPlugin(val pluginName: String) {
    SDK("sdk"),
    ANDROID("android"),
    IOS("ios"),
    APPLOVIN("applovin"),
    IRONSOURCE("ironsource"),
    ADMOB("admob"),
    GAM("gam");

    /**
     * Only the four mediation plugins get their own source; SDK, ANDROID and IOS yield "sdk".
     */
    val mediationSource: String
        get() = when (this) {
            ADMOB -> "googleadmob"
            GAM -> "googleadmanager"
            APPLOVIN -> "applovinmax"
            IRONSOURCE -> "unitylevelplay"
            else -> "sdk"
        }

    /**
     * Non-mediation entries return pluginName, so IOS gives "ios".
     */
    val developmentPlatform: String
        get() = when (this) {
            ADMOB, GAM, APPLOVIN, IRONSOURCE -> "android" // mediation plugins report the android platform
            else -> pluginName
        }
}
