/*
 * Connects an MRAID ad page in a WebView to native code in both directions. The page calls the
 * @JavascriptInterface methods. Getters answer with JSON sizes or positions in dp, or with "{}".
 * Action methods hand work to the onOpen, onClose and onOrientationPropertiesChange callbacks, or
 * report "not_implemented". Every action except supports ends with mraid.nativeCallComplete(). The
 * other way, listeners registered in init push size, viewability and state changes into the page
 * through evaluateJavascript. The cached isViewable keeps repeats out, and defaultRect, captured
 * after attach, feeds getDefaultPosition.
 */
package com.solrivia.mobile.ads

import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.solrivia.mobile.ads.mraid.OrientationProperties
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.ktx.pxToDp
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal open class BaseMraidJsInterface(private val webView: WebView) : MraidJsInterface {

    /**
     * Null means nothing has been reported yet, so the first onViewableChange call always reaches
     * the page, whether it carries true or false.
     */
    private var isViewable: Boolean? = null
    /**
     * Stays null until the first attach has posted its capture, and getDefaultPosition answers
     * "{}" until then.
     */
    private var defaultRect: Rect? = null
    /**
     * Runs on every scroll in the window and recomputes full visibility; onViewableChange drops
     * results equal to the last one sent.
     */
    private val scrollListener = ViewTreeObserver.OnScrollChangedListener {
        onViewableChange(isFullyVisible(webView))
    }

    /**
     * Set by the host; a null callback means the page's request is ignored but still acknowledged
     * with nativeCallComplete.
     */
    var onOrientationPropertiesChange: ((OrientationProperties) -> Unit)? = null
    var onOpen: ((String?) -> Unit)? = null
    var onClose: (() -> Unit)? = null

    companion object {
        private val TAG = BaseMraidJsInterface::class.java.simpleName
    }

    init {
         webView.apply {
            addOnLayoutChangeListener{ v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->

                val isWidthChanged = right - left != oldRight - oldLeft
                // Only size changes count. A move from (0,0,300,250) to (10,10,310,260) keeps
                // 300x250 and sends nothing, while growing to 320 wide does.
                val isHeightChanged = bottom - top != oldBottom - oldTop
                if (isWidthChanged || isHeightChanged) {
                    // Layout gives pixels; the page gets dp, as from the other bridge sizes.
                    onSizeChange((right - left).pxToDp(context), (bottom - top).pxToDp(context))
                }

                // Visibility is only rechecked while attached, because detach already reports
                // false.
                if(v.isAttachedToWindow){
                    onViewableChange(isFullyVisible(webView))
                }
            }

             addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                 override fun onViewDetachedFromWindow(v: View) {
                     // The window's observer outlives this view, so the listener leaves it here.
                     v.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
                     // Detach always reports not viewable and HIDDEN, in that order.
                     onViewableChange(false)
                     onStateChange(MraidJsInterface.State.HIDDEN)
                 }

                 override fun onViewAttachedToWindow(v: View) {
                     // Added back on re-attach; removed first, as the first attach already holds
                     // the one added below.
                     v.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
                     // Removing first keeps the listener registered once, so the page is not told
                     // about a scroll twice.
                     v.viewTreeObserver.addOnScrollChangedListener(scrollListener)

                     // Captures the visible area once the view has been laid out after attaching
                     post {
                         defaultRect = Rect().also {
                             webView.getGlobalVisibleRect(it)
                         }
                     }
                 }
             })

             // Registers at construction, so scrolls are tracked even before any re-attach.
             viewTreeObserver.addOnScrollChangedListener(scrollListener)
        }
    }

    private fun isFullyVisible(view: View): Boolean {
        val rect = Rect()
        val isAnyPartAttached = view.getGlobalVisibleRect(rect)
        // The whole view must be on screen. A 300x250 view showing only 300x200 counts as not
        // viewable, though it is partly visible.
        return isAnyPartAttached && rect.height() == view.height && rect.width() == view.width
    }

    @JavascriptInterface
    override fun getMaxSize(): String? {
        val resultMap = mutableMapOf<String, Int>()
        try {
            webView.context.apply {
                // Before layout the width or height is 0, so the full display size stands in for
                // the maximum size.
                val (width, height) = if (webView.width > 0 && webView.height > 0) {
                    webView.width to webView.height
                }
                else {
                    resources.displayMetrics.widthPixels to resources.displayMetrics.heightPixels
                }
                resultMap["width"] = width.pxToDp(this)
                resultMap["height"] = height.pxToDp(this)
                return defaultJson.encodeToString(resultMap)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed getMaxSize() for MRAID: ${Log.getStackTraceString(e)}")
        }
        // Reached only after an exception, so the page gets an empty object rather than null.
        return "{}"
    }
    @JavascriptInterface
    override fun getScreenSize(): String? {
        val resultMap = mutableMapOf<String, Int>()
        try {
            webView.context.apply {
                val width = resources.displayMetrics.widthPixels
                val height = resources.displayMetrics.heightPixels
                resultMap["width"] = width.pxToDp(this)
                resultMap["height"] = height.pxToDp(this)
                return defaultJson.encodeToString(resultMap)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed getScreenSize() for MRAID: ${Log.getStackTraceString(e)}")
        }
        return "{}"
    }
    @JavascriptInterface
    override fun getDefaultPosition(): String? {
        try{
            // Null defaultRect falls through to "{}" with nothing logged.
            defaultRect?.let {
                return@getDefaultPosition getPosition(it)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed getDefaultPosition() for MRAID: ${Log.getStackTraceString(e)}")
        }
        return "{}"
    }
    @JavascriptInterface
    override fun getCurrentPosition(): String? {
        // Reads the currently visible area
        val rect = Rect()
        // The boolean result is ignored, so a view with no visible part still reports whatever the
        // rect holds.
        webView.getGlobalVisibleRect(rect)

        try{
            return getPosition(rect)
        } catch (e: Exception) {
            Log.e(TAG, "Failed getCurrentPosition() for MRAID: ${Log.getStackTraceString(e)}")
        }
        return "{}"
    }
    @JavascriptInterface
    override fun getLocation(): String? {
        onError("not_implemented", "getLocation")
        return "{}"
    }

    @JavascriptInterface
    override fun getCurrentAppOrientation(): String? {
        onError("not_implemented", "getCurrentAppOrientation")
        return "{}"
    }

    @JavascriptInterface
    override fun getPlacementType(): String? {
        onError("not_implemented", "getPlacementType")
        // Answers null, where the other getters answer "{}".
        return null
    }

    @JavascriptInterface
    override fun close() {
        try {
            // Throwable is caught so a failing handler cannot skip the completion notice below.
            onClose?.invoke()
        } catch (e: Throwable) {
            Log.e(TAG, "Failed close() for MRAID: ${Log.getStackTraceString(e)}")
        }
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun resize() {
        onError("not_implemented", "resize")
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun expand() {
        expand(null)
    }

    @JavascriptInterface
    override fun expand(url: String?) {
        onError("not_implemented", "expand")
        notifyMraidEventHandler()

    }

    private fun notifyMraidEventHandler() {
        // Tells the page the native side has finished, so it does not wait on an action.
        evaluateJavascript("mraid.nativeCallComplete();")
    }

    @JavascriptInterface
    override fun unload() {
        onError("not_implemented", "unload")
        notifyMraidEventHandler()

    }

    @JavascriptInterface
    override fun open(url: String?) {
        try {
            onOpen?.invoke(url)
        } catch (e: Throwable) {
            Log.e(TAG, "Failed open() for MRAID: ${Log.getStackTraceString(e)}")
        }
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun javaScriptCallback(handlerHash: String?, method: String?, value: String?) {
        // All three arguments are ignored; the call is only acknowledged.
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun createCalendarEvent(parameters: String?) {
        onError("not_implemented", "createCalendarEvent")
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun storePicture(url: String?) {
        onError("not_implemented", "storePicture")
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun supports(feature: String?) = false

    @JavascriptInterface
    override fun playVideo(url: String?) {
        onError("not_implemented", "playVideo")
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    @Deprecated("")
    override fun shouldUseCustomClose(useCustomClose: String?) {
        onError("not_implemented", "shouldUseCustomClose")
        notifyMraidEventHandler()
    }

    // Parses orientation properties sent from the page and passes them to the listener
    @JavascriptInterface
    override fun onOrientationPropertiesChanged(properties: String?) {
        try {
            properties?.let {
                // A null string skips the listener. A parse failure is logged, and the completion
                // notice still follows.
                onOrientationPropertiesChange?.invoke(defaultJson.decodeFromString<OrientationProperties>(it))
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Failed onOrientationPropertiesChanged() for MRAID: ${Log.getStackTraceString(e)}")
        }
        notifyMraidEventHandler()

    }

    private fun getPosition(rect: Rect): String {
        val resultMap = mutableMapOf<String, Int>()
        webView.context.apply {
            resultMap["x"] = rect.left.pxToDp(this)
            resultMap["y"] = rect.top.pxToDp(this)
            // Width and height are the differences of the converted edges, while x and y are the
            // left and top edges.
            resultMap["width"] = rect.right.pxToDp(this) - rect.left.pxToDp(this)
            resultMap["height"] = rect.bottom.pxToDp(this) - rect.top.pxToDp(this)
        }
        return defaultJson.encodeToString(resultMap)
    }

    private fun evaluateJavascript(script: String) {
        // Posting moves the call onto the WebView's thread, since the interface methods that
        // trigger it are not called on the UI thread.
        webView.post {
            // The guard makes the script a no-op until the page has defined window.mraid, so early
            // events are dropped rather than raising errors.
            val str = "javascript: if (window.mraid  ) { $script }"
            webView.evaluateJavascript(str) {
            }
        }
    }

    fun onReady() {
        evaluateJavascript("mraid.onReady();")
    }

    fun onStateChange(state: MraidJsInterface.State) {
        // The state's string value is placed inside single quotes as a JavaScript string literal.
        evaluateJavascript("mraid.onStateChange('${state.state}');")
    }
    fun onViewableChange(isViewable: Boolean) {

        // Reporting true twice sends one event, and false afterwards sends a second one.
        if (isViewable != this.isViewable) {
            this.isViewable = isViewable
            evaluateJavascript("mraid.onViewableChange($isViewable);")
        }
    }

    fun onSizeChange(width: Int, height: Int) {
        // Callers pass dp values, as the layout listener converts from pixels first.
        evaluateJavascript("mraid.onSizeChange($width, $height);")
    }

    fun onError(message: String, action: String) {
        // Both values are inserted as single-quoted JavaScript strings, with message first, then
        // action.
        evaluateJavascript("mraid.onError('$message', '$action');")
    }
}
