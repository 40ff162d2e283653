/*
 * Declares the contract for an interstitial ad dialog: load takes optional scenes plus click and
 * error callbacks and suspends until it returns a LoadResult, while show takes display options and
 * lifecycle callbacks.
 */
package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ads.scene.Color
import com.solrivia.mobile.ads.scene.Scene
import kotlinx.serialization.Serializable

interface AdDialog {

    @Serializable
    data class LoadProps(
        val scenes: List<Scene>? = null
    ) 

    @Serializable
    data class ShowProps(
        val preventSystemClose: Boolean? = true,
        val backgroundColor: Color? = null
    ) 

    data class Events(
        val onClick: ((sceneIndex: Int, regionIndex: Int) -> Unit)? = null,
        val onWebViewClick: ((sceneIndex: Int, regionAttributes: String) -> Unit)? = null,
        val onError: ((errorCode: Int, error: String) -> Unit)? = null
    ) 

    data class ShowEvents(
        val onDialogClose: (() -> Unit)? = null,
        val onDisplayed: (() -> Unit)? = null,
        val onError: ((error: String) -> Unit)? = null
    ) 

    /**
     * Sealed so a when over results can be exhaustive; success carries no data, and failure
     * carries only a message.
     */
    sealed class LoadResult() 
    object LoadSuccess : LoadResult() 
    data class LoadFailure(
        val error: String
    ) : LoadResult() 

    suspend fun load(
        loadProps: LoadProps,
        events: Events
    ): LoadResult 

    fun show(
        props: ShowProps,
        events: ShowEvents
    ) 

    fun switchScene(scene: Int) 

    fun dismiss() 

    /**
     * The empty default body lets implementers skip overriding destroy.
     */
    open fun destroy() {
    }

}
