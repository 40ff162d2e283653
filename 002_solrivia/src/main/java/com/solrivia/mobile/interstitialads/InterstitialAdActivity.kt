/*
 * Shows prebuilt views full screen as switchable scenes in an activity with a transparent window.
 * The views and props come in through companion fields, not the Intent. start stores the views
 * weakly and the props strongly, then launches from the foreground activity if there is one.
 * onCreate takes both, clears them, installs the callbacks that switchScene and dismiss route
 * into, and fades in scene 0. finish fades the current view out before finishing, and onDestroy
 * restores orientation, reports the close and drops the callbacks.
 */
package com.solrivia.mobile.interstitialads

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.window.OnBackInvokedDispatcher
import androidx.core.view.WindowCompat
import com.solrivia.mobile.ForegroundActivityTracker
import com.solrivia.mobile.ads.mraid.OrientationProperties
import java.lang.ref.WeakReference

internal class InterstitialAdActivity : Activity() {
    data class Props(
        val preventCloseOnBackPress: Boolean? = true,
        val backgroundColor: Int? = null,
        val events: AdDialog.ShowEvents? = null,
    )

    companion object {
        /**
         * Held weakly: if nothing else references the list before onCreate runs, the activity sees
         * null and reports "nothing to show".
         */
        var scenes = WeakReference<List<View>>(null)
        /**
         * Taken and cleared by onCreate, so a second start before then overwrites the first call's
         * props and scenes.
         */
        var props: Props? = null

        /**
         * Set in onCreate and cleared in onDestroy; while null, switchScene and dismiss do
         * nothing.
         */
        private var onSwitchScene: ((scene: Int) -> Unit)? = null
        private var onDismiss: (() -> Unit)? = null

        fun start(context: Context, content: List<View>, props: Props) {
            InterstitialAdActivity.scenes = WeakReference(content)
            InterstitialAdActivity.props = props

            // Launching from the foreground activity keeps its task; the application context
            // instead needs FLAG_ACTIVITY_NEW_TASK.
            val targetContext = ForegroundActivityTracker.current() ?: context.applicationContext

            val intent = Intent(targetContext, InterstitialAdActivity::class.java)

            if (targetContext !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            targetContext.startActivity(intent)
            // On API 34+ onCreate disables transitions itself, so only older versions override
            // them on the launching activity.
            if (targetContext is Activity && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                targetContext.overridePendingTransition(0, 0)
            }
        }

        fun switchScene(scene: Int) {
            onSwitchScene?.invoke(scene)
        }

        fun dismiss() {
            onDismiss?.invoke()
        }
    }

    /**
     * The requested orientation from before the first lock; null means there is nothing to
     * restore.
     */
    private var originalRequestedOrientation: Int? = null

    /**
     * A finish call during the fade skips the animation and finishes at once.
     */
    private var isFinishingWithFade = false

    private var rootContent: View? = null

    private lateinit var showProps: Props

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without start, as on recreation, defaults apply, so back presses stay blocked.
        showProps = props ?: Props()
        props = null
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0)
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        }
        // This local list keeps the views alive for the scene lambda after the companion field is
        // cleared.
        val scenes = Companion.scenes.get()
        Companion.scenes = WeakReference(null)

        if (scenes.isNullOrEmpty()) {
            showProps.events?.onError?.invoke("nothing to show")
            finish()
            return
        }

        onDismiss = { finish() }

        // Indices out of range are ignored; with two scenes, switchScene(2) leaves the current
        // view shown.
        onSwitchScene = { scene ->
            if (scene < 0 || scene >= scenes.size) {
                // Do nothing
            } else {
                val content = scenes[scene]

                // Attach necessary MRAID events
                if (content is InterstitialView) {
                    content.onDisplayed = {
                        if (scene == 0) {
                            showProps.events?.onDisplayed?.invoke()
                        }
                    }
                    content.onCloseClick = { finish() }
                    content.onOrientationPropertiesChange = ::onOrientationPropertiesChange
                }

                (content.parent as? ViewGroup)?.removeView(content)
                // The view paints its own background because the window background is made
                // transparent below.
                content.setBackgroundColor(showProps.backgroundColor ?: Color.BLACK)
                setContentView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                rootContent = content

                // TODO add animation, when switching scenes
                if (scene == 0) {
                    // Only the first scene fades in over 300 ms; later scenes replace the content
                    // at once.
                    content.alpha = 0f
                    content.animate()
                        .alpha(1f)
                        .setDuration(300)
                        .start()
                }
            }
        }

        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Runs after the callback exists, so scene 0 goes through the same wiring as later
        // switches.
        onSwitchScene?.invoke(0)

        // Null counts as true, so only an explicit false lets back close the ad.
        if (showProps.preventCloseOnBackPress != false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33+ an empty callback swallows back gestures; older versions go through
                // onBackPressed.
                onBackInvokedDispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                ) { }
            }
        }
    }

    override fun onBackPressed() {
        if (showProps.preventCloseOnBackPress == false) {
            super.onBackPressed()
        }
    }

    override fun finish() {
        val rootContent = rootContent
        // The first call with content present defers the real finish to the end of the fade and
        // returns.
        if (!isFinishingWithFade && rootContent != null) {
            isFinishingWithFade = true
            rootContent.animate()
                .alpha(0f)
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super@InterstitialAdActivity.finish()
                        applyNoWindowTransition()
                    }
                }).start()
            return
        }

        // Reached with no content, as on the "nothing to show" path, or on a repeat call during
        // the fade.
        super.finish()
        applyNoWindowTransition()
    }

    @Suppress("DEPRECATION")
    private fun applyNoWindowTransition() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(0, 0)
        }
    }

    override fun onDestroy() {
        unApplyOrientation()

        super.onDestroy()

        // Fires on every destroy, including right after onError for an empty scene list.
        showProps.events?.onDialogClose?.invoke()

        // After this, switchScene and dismiss can no longer reach this finished instance.
        onSwitchScene = null
        onDismiss = null
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun onOrientationPropertiesChange(orientationProperties: OrientationProperties) {
        applyOrientation(orientationProperties)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun applyOrientation(props: OrientationProperties) {
        // A missing allowOrientationChange counts as allowed.
        val allowOrientationChange = props.allowOrientationChange ?: true

        when (props.forceOrientation) {
            OrientationProperties.Orientation.NONE -> {
                // NONE restores the original orientation when changes are allowed; otherwise it
                // freezes the current one.
                if (allowOrientationChange) {
                    unApplyOrientation()
                } else {
                    lockOrientation(resolveOrientationForLock())
                }
            }

            OrientationProperties.Orientation.PORTRAIT -> {
                lockOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }

            OrientationProperties.Orientation.LANDSCAPE -> {
                lockOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            }
        }
    }

    private fun lockOrientation(screenOrientation: Int) {
        // Only the first lock saves the original, so PORTRAIT then LANDSCAPE later restores the
        // pre-lock value, not PORTRAIT.
        if (originalRequestedOrientation == null) {
            originalRequestedOrientation = requestedOrientation
        }

        requestedOrientation = screenOrientation
    }

    private fun unApplyOrientation() {
        // Does nothing when no lock was applied.
        val originalOrientation = originalRequestedOrientation ?: return

        requestedOrientation = originalOrientation

        originalRequestedOrientation = null
    }

    private fun resolveOrientationForLock(): Int {
        // An orientation already fixed to one of the four exact values is kept as is.
        if (isActivityOrientationLocked()) return requestedOrientation

        // Otherwise the sensor variant of the current orientation is used; a landscape screen gets
        // SENSOR_LANDSCAPE, which still allows both landscape rotations.
        return when (resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            Configuration.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }

    /**
     * Sensor and unspecified values are not in the list, so they count as unlocked.
     */
    private fun isActivityOrientationLocked() = requestedOrientation in listOf(
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
    )
}
