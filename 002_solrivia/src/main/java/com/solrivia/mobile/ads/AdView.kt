/*
 * Builds one ad scene as a FrameLayout: a full-size WebView showing the creative, two JavaScript
 * bridges attached to it, and native buttons from the scene's template laid over the page. The
 * bridges' open, close, scene-switch and close-visibility events are routed to this view's
 * callback properties. load adds the template elements, starts the page and suspends until the web
 * view client reports a finish or an error. destroy releases the Solrivia bridge and the web view.
 */
package com.solrivia.mobile.ads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.solrivia.mobile.ads.scene.AdChoicesOverlayProps
import com.solrivia.mobile.ads.scene.ButtonAction
import com.solrivia.mobile.ads.scene.ButtonProps
import com.solrivia.mobile.ads.scene.Element
import com.solrivia.mobile.ads.scene.Position
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.ktx.toColor
import com.solrivia.mobile.ktx.dpToPx
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * One WebView scene: the creative page in an [AdWebView] with its MRAID (`jsBridge`) and Solrivia
 * (`solriviaBridge`) bridges, and the scene's template elements drawn over it.
 */
internal open class AdView(
    context: Context,
    private val scene: WebViewScene,
    webViewChannel: WebViewChannel,
    isInterstitial: Boolean,
    mraidFactory: (WebView) -> BaseMraidJsInterface,
) : FrameLayout(context) {

    sealed class LoadResult
    data class LoadSuccess(val view: AdView) : LoadResult()
    data class LoadFailure(val error: String) : LoadResult()

    /** Template element tapped, by its index in the scene's template. */
    var onClick: ((Int) -> Unit)? = null
    /**
     * Each callback is read when its event fires, so it may be set or replaced after construction;
     * one left null ignores the event.
     */
    var onWebViewClick: ((String) -> Unit)? = null
    var onCloseClick: (() -> Unit)? = null
    var onSwitchScene: ((Int) -> Unit)? = null
    var onAdChoicesClick: ((String) -> Unit)? = null
    /**
     * Read by addElement, so it must be set before load for AdChoices elements to take its box
     * size, positions and margins.
     */
    var adChoicesPlacement: AdChoicesPlacement =
        if (isInterstitial) AdChoicesPlacement.INTERSTITIAL else AdChoicesPlacement.BANNER

    private val webView = AdWebView(context)
    /**
     * Protected so subclasses can drive the MRAID bridge; the factory receives the WebView the
     * bridge is bound to.
     */
    protected val mraid = mraidFactory(webView)
    // Run in the page once it has loaded: the MRAID environment of this scene.
    private val solriviaJs = SolriviaJsInterface(
        "window.MRAID_ENV = ${defaultJson.encodeToString(scene.mraidEnv)};",
        webView,
        webViewChannel,
    )
    /**
     * Holds the buttons whose action is CLOSE, so the page can show or hide every native close
     * button at once.
     */
    private val closeButtons = mutableListOf<View>()

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // These names are the JavaScript globals the page calls: jsBridge for MRAID and
        // solriviaBridge for the SDK's own calls.
        webView.addJavascriptInterface(mraid, "jsBridge")
        webView.addJavascriptInterface(solriviaJs, "solriviaBridge")
        mraid.onOpen = { url -> url?.let { onWebViewClick?.invoke(it) } }
        mraid.onClose = { onCloseClick?.invoke() }
        solriviaJs.onClose = { onCloseClick?.invoke() }
        solriviaJs.onSwitchScene = { onSwitchScene?.invoke(it) }
        solriviaJs.onNativeCloseVisible = { visible ->
            closeButtons.forEach { it.visibility = if (visible) View.VISIBLE else View.GONE }
        }
    }

    /** Loads the page; answers once, when it has loaded, failed or timed out. */
    suspend fun load(): LoadResult = suspendCancellableCoroutine { continuation ->
        webView.webViewClient = AdWebViewClient(scene.timeoutMsec ?: DEFAULT_TIMEOUT_MS).apply {
            // On finish, the MRAID state is set to DEFAULT before ready fires, and then the
            // Solrivia bridge is readied; only after that does load resume with success.
            onFinishLoading = {
                mraid.onStateChange(MraidJsInterface.State.DEFAULT)
                mraid.onReady()
                solriviaJs.onReady()
                if (continuation.isActive) continuation.resume(LoadSuccess(this@AdView))
            }
            // The isActive check prevents a second resume, for example when an error arrives after
            // the page has finished or after the caller's coroutine was cancelled.
            onError = { error -> if (continuation.isActive) continuation.resume(LoadFailure(error)) }
            onOpenExternalLink = { url -> url?.let { onWebViewClick?.invoke(it) } }
        }
        // Elements are added after the WebView, so they are drawn above the page; each one
        // receives its template index for onClick.
        scene.template.orEmpty().forEachIndexed(::addElement)
        webView.loadHtml(scene.baseUrl, scene.html)
    }

    private fun addElement(index: Int, element: Element) {
        // Picks the element's view and its default square size in dp: 30 for buttons, or the
        // placement's box size for AdChoices.
        val (view, boxDp) = when (element) {
            is ButtonProps -> elementView("Close", element.tintColor?.toColor() ?: Color.DKGRAY) {
                onClick?.invoke(index)
                // A CLOSE button reports the tap and then closes, unless disableDefaultBehavior is
                // true; buttons with any other action only report the tap.
                if (element.action == ButtonAction.CLOSE && element.disableDefaultBehavior != true) {
                    onCloseClick?.invoke()
                }
            }.also { if (element.action == ButtonAction.CLOSE) closeButtons += it } to DEFAULT_BUTTON_DP
            is AdChoicesOverlayProps -> elementView("i", Color.rgb(0, 102, 204)) {
                onClick?.invoke(index)
                onAdChoicesClick?.invoke(element.url)
            } to adChoicesPlacement.defaultBoxDp
        }
        // With no explicit position, AdChoices uses its placement's positions and any other
        // element goes to the top-right corner.
        val positions = element.position
            ?: if (element is AdChoicesOverlayProps) adChoicesPlacement.defaultPositions else listOf(Position.TOP, Position.RIGHT)
        // Only AdChoices gets a default margin; other elements default to 0 dp on each side, and
        // any margin the element sets overrides the default.
        val margin = if (element is AdChoicesOverlayProps) adChoicesPlacement.defaultMarginDp else 0.0
        // Width and height fall back to the element's default box in dp. Gravity ORs together the
        // flag of each position, so [TOP, RIGHT] gives Gravity.TOP or Gravity.RIGHT, the top-right
        // corner.
        val params = LayoutParams(
            (element.size?.width ?: boxDp).dpToPx(context).toInt(),
            (element.size?.height ?: boxDp).dpToPx(context).toInt(),
            positions.fold(0) { gravity, position -> gravity or GRAVITY.getValue(position) },
        ).apply {
            topMargin = (element.marginTop ?: margin).dpToPx(context).toInt()
            rightMargin = (element.marginRight ?: margin).dpToPx(context).toInt()
            bottomMargin = (element.marginBottom ?: margin).dpToPx(context).toInt()
            leftMargin = (element.marginLeft ?: margin).dpToPx(context).toInt()
        }
        // An element marked invisible stays hidden even if it also has a delay. A positive delay
        // hides the element and shows it that many ms later; a delay of 0 or none shows it at
        // once.
        if (element.visible == false) {
            view.visibility = View.GONE
        } else if ((element.visibleDelayMs ?: 0) > 0) {
            view.visibility = View.GONE
            postDelayed({ view.visibility = View.VISIBLE }, element.visibleDelayMs!!)
        }
        addView(view, params)
    }

    // A solid shape with a word on it; it darkens while pressed.
    private fun elementView(label: String, color: Int, onTap: () -> Unit) = TextView(context).apply {
        text = label
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        textSize = 10f
        background = StateListDrawable().apply {
            // The pressed state is added first because a StateListDrawable uses the first matching
            // state, and the empty state matches every state.
            addState(intArrayOf(android.R.attr.state_pressed), shape(Color.BLACK))
            addState(intArrayOf(), shape(color))
        }
        setOnClickListener { onTap() }
    }

    private fun shape(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = 4.dpToPx(context)
    }

    /**
     * The Solrivia bridge is released first, and the WebView is destroyed only after it has been
     * removed from this layout.
     */
    open fun destroy() {
        solriviaJs.destroy()
        webView.release()
        removeAllViews()
        webView.destroy()
    }

    companion object {
        /** A page that has not loaded in this time fails, so load() always answers. */
        const val DEFAULT_TIMEOUT_MS = 10_000L
        private const val DEFAULT_BUTTON_DP = 30.0
        private val GRAVITY = mapOf(
            Position.TOP to Gravity.TOP,
            Position.RIGHT to Gravity.RIGHT,
            Position.BOTTOM to Gravity.BOTTOM,
            Position.LEFT to Gravity.LEFT,
            Position.CENTER_VERTICAL to Gravity.CENTER_VERTICAL,
            Position.CENTER_HORIZONTAL to Gravity.CENTER_HORIZONTAL,
        )
    }
}
