/*
 * Builds a DeviceData snapshot of display, build, locale, carrier, network and advertising
 * identifiers for the ads code. getDeviceData first fetches the advertising ID and then the app
 * set ID, each on the IO dispatcher. It then reads the user agent and the remaining fields on the
 * caller's dispatcher, using getMccMnc and getConnectionType for telephony and network values. An
 * identifier lookup that throws leaves its fields null instead of failing the call.
 */
package com.solrivia.mobile.ads

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import com.solrivia.ktx.nullIfEmpty
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.SdkPlugin
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.Tasks
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AndroidDeviceDataService(
    val context: Context,
    private val sdkPlugin: SdkPlugin
) : DeviceDataService {
    companion object {
        /**
         * getConnectionType only ever returns these two codes. Any connected network that is not a
         * mobile type maps to 2, not only Wi-Fi.
         */
        const val CONNECTION_TYPE_WIFI: Int = 2
        const val CONNECTION_TYPE_CELL_UNKNOWN_G: Int = 3
    }

    override suspend fun getDeviceData(): DeviceData {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // These are assigned inside the IO blocks below and stay null when the matching lookup
        // throws.
        var ifa: String? = null
        var isLat: Boolean? = null
        var appSetId: String? = null
        withContext(Dispatchers.IO) {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                ifa = adInfo.id
                isLat = adInfo.isLimitAdTrackingEnabled
                // This runs only after getAdvertisingIdInfo returns, so a failed lookup never
                // updates InitParamsHolder.
                InitParamsHolder.setIfa(ifa)
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        withContext(Dispatchers.IO) {
            try {
                val client = AppSet.getClient(context)
                // Tasks.await blocks the thread until the task finishes, which is why this runs on
                // Dispatchers.IO. A failed task surfaces as an exception and is caught below.
                val appSetIdInfo = Tasks.await<AppSetIdInfo>(client.appSetIdInfo)
                appSetId = appSetIdInfo.id
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        var defaultUserAgent: String
        try {
            // Get user agent string
            defaultUserAgent = WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            // This fallback is used when WebSettings cannot produce a user agent, and it carries
            // only the OS release.
            defaultUserAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ")"
        }
        return DeviceData(
            pxRatio = context.resources.displayMetrics.density,
            width = context.resources.displayMetrics.widthPixels,
            height = context.resources.displayMetrics.heightPixels,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            hardware = Build.HARDWARE,
            os = "android",
            osVersion = Build.VERSION.RELEASE,
            language = Locale.getDefault().language,
            userAgent = defaultUserAgent,
            mccMnc = getMccMnc(tm)?.nullIfEmpty(),
            carrier = tm.networkOperatorName,
            connectionType = getConnectionType(),
            adId = ifa,
            limitAdTrackingEnabled = isLat,
            appSetId = appSetId,
            mediation = sdkPlugin.mediationSource
        )
    }

    /**
     * Returns density-independent sizes from the configuration, whereas getDeviceData reports
     * width and height in physical pixels.
     */
    override fun getScreenVirtualWidthAndHeight(): Pair<Int, Int> {
        return Pair(
            context.resources.configuration.screenWidthDp,
            context.resources.configuration.screenHeightDp
        )
    }

    private fun getMccMnc(tm: TelephonyManager): String? {
        val networkOperator: String = tm.networkOperator
        // The first three characters are the country code and the rest is the network code. For
        // example, "310260" becomes "310-260", while strings of three characters or fewer give
        // null.
        if (networkOperator.isNotEmpty() && networkOperator.length > 3) {
            val mcc: String = networkOperator.substring(0, 3)
            val mnc: String = networkOperator.substring(3)
            return "$mcc-$mnc"
        }
        return null
    }

    private fun getConnectionType(): Int? {
        var connectionType: Int? = null
        val connectivityManager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var info: NetworkInfo? = null
        // Without ACCESS_NETWORK_STATE, info stays null and the method returns null.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            info = connectivityManager.activeNetworkInfo
        }
        // When there is no active network or it is not connected, the result is null.
        if (info != null && info.isConnected) {
            val type: Int = info.type
            connectionType =
                if (type == ConnectivityManager.TYPE_MOBILE
                    || type == ConnectivityManager.TYPE_MOBILE_DUN
                    || type == ConnectivityManager.TYPE_MOBILE_HIPRI
                    || type == ConnectivityManager.TYPE_MOBILE_MMS
                    || type == ConnectivityManager.TYPE_MOBILE_SUPL
                ) {
                    CONNECTION_TYPE_CELL_UNKNOWN_G
                } else {
                    CONNECTION_TYPE_WIFI
                }
        }
        return connectionType
    }
}
