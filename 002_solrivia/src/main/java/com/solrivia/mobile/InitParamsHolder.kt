package com.solrivia.mobile

/**
 * Process-wide holder of the current init params, the chosen SDK plugin and the advertising id.
 * Volatile because it is written on IO threads and read on Main.
 */
object InitParamsHolder {
    @Volatile
    var params: InitParams? = null

    @Volatile
    var sdkPlugin: SdkPlugin = SdkPlugin.ANDROID

    @Volatile
    var ifa: String? = null
        private set

    fun setIfa(value: String?) {
        ifa = value
    }
}
