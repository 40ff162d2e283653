package com.solrivia.mobile.ads

/**
 * The MRAID calls a creative makes through its `jsBridge` page object.
 */
interface MraidJsInterface {
    fun getMaxSize(): String?
    fun getScreenSize(): String?
    fun getDefaultPosition(): String?
    fun getCurrentPosition(): String?
    fun getLocation(): String?
    fun getCurrentAppOrientation(): String?
    fun getPlacementType(): String?
    fun close()
    fun resize()
    fun expand()
    fun expand(url: String?)
    fun unload()
    fun open(url: String?)
    fun javaScriptCallback(handlerHash: String?, method: String?, value: String?)
    fun createCalendarEvent(parameters: String?)
    fun storePicture(url: String?)
    fun supports(feature: String?): Boolean
    fun playVideo(url: String?)
    fun shouldUseCustomClose(useCustomClose: String?)
    fun onOrientationPropertiesChanged(properties: String?)

    /** MRAID view states, as the page receives them through `mraid.onStateChange`. */
    enum class State(val state: String) {
        LOADING("loading"),
        DEFAULT("default"),
        EXPANDED("expanded"),
        RESIZED("resized"),
        HIDDEN("hidden"),
    }
}
