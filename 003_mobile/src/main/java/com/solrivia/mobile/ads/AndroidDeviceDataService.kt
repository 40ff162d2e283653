package com.solrivia.mobile.ads

import android.Manifest.permission
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_MOBILE_DUN
import android.net.ConnectivityManager.TYPE_MOBILE_HIPRI
import android.net.ConnectivityManager.TYPE_MOBILE_MMS
import android.net.ConnectivityManager.TYPE_MOBILE_SUPL
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import com.solrivia.ktx.nullIfEmpty
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.SdkPlugin
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gathers one DeviceData snapshot; each lookup that fails or lacks permission leaves its field
 * null instead of aborting.
 */
internal class AndroidDeviceDataService(
    internal val context: Context,
    private val sdkPlugin: SdkPlugin
) : DeviceDataService {

    companion object {
        const val CONNECTION_TYPE_WIFI = 2
        const val CONNECTION_TYPE_CELL_UNKNOWN_G = 3
    }

    override suspend fun getDeviceData(): DeviceData {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var advertisingId: String? = null
        var limitTracking: Boolean? = null

        // Advertising ID lookup blocks, so it runs on the IO dispatcher; on failure both
        // advertisingId and limitTracking stay null.
        withContext(Dispatchers.IO) {
            try {
                val adInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                advertisingId = adInfo.id
                limitTracking = adInfo.isLimitAdTrackingEnabled
                // Only reached when the lookup succeeded.
                InitParamsHolder.setIfa(advertisingId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        var appSetId: String? = null
        var appSetScope: Int? = null

        withContext(Dispatchers.IO) {
            try {
                val task = AppSet.getClient(context).appSetIdInfo
                // Tasks.await blocks the thread and throws if called on the main thread, hence the
                // IO dispatcher; failure leaves appSetId and appSetScope null.
                val appSetIdInfo = Tasks.await(task)
                appSetId = appSetIdInfo.id
                appSetScope = appSetIdInfo.scope
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // getDefaultUserAgent can throw, e.g. when no WebView is available; the fallback uses the
        // OS release.
        val userAgent = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE})"
        }

        val screenWidth = context.resources.displayMetrics.density
        val screenWidthDp = context.resources.displayMetrics.widthPixels
        val screenHeightDp = context.resources.displayMetrics.heightPixels
        val manufacturer: String? = Build.MANUFACTURER
        val model: String? = Build.MODEL
        val hardware: String? = Build.HARDWARE
        val os: String? = Build.VERSION.RELEASE
        val osv: String? = Locale.getDefault().language
        val carrier: String? = getMccMnc(tm)?.nullIfEmpty()
        val networkOperatorName: String? = tm.networkOperatorName
        val cType: Int? = getConnectionType()
        val dId: String? = advertisingId
        val appBundleIdfv: String? = appSetId
        val mediationSource = sdkPlugin.getMediationSource()
        val appSetIdLimit: String? = appSetId
        val appSetIdScope: Int? = appSetScope

        return DeviceData(
            width = screenWidth,
            height = screenWidthDp,
            ppi = screenHeightDp,
            make = manufacturer,
            model = model,
            hardwareVersion = hardware,
            os = "android",
            osv = os,
            language = osv,
            userAgent = userAgent,
            carrier = carrier,
            networkOperatorName = networkOperatorName,
            cType = cType,
            dId = dId,
            appBundleIdfa = limitTracking,
            appBundleIdfv = appBundleIdfv,
            mediationSource = mediationSource,
            appSetIdLimit = appSetIdLimit,
            appSetIdScope = appSetIdScope
        )
    }

    /**
     * Returns dp sizes from the current configuration, so the values follow rotation.
     */
    override fun getScreenVirtualWidthAndHeight(): Pair<Int, Int> {
        val configuration: Configuration = context.resources.configuration
        return Pair(configuration.screenWidthDp, configuration.screenHeightDp)
    }

    /**
     * networkOperator is MCC (3 digits) followed by MNC, e.g. "310260" gives "310-260"; 3 or fewer
     * characters give null.
     */
    private fun getMccMnc(telephonyManager: TelephonyManager): String? {
        var mccMnc: String? = null
        val operatorISO: String = telephonyManager.networkOperator
        if (operatorISO.isNotEmpty() && operatorISO.length > 3) {
            val mcc: String = operatorISO.substring(0, 3)
            val mnc: String = operatorISO.substring(3)
            mccMnc = "$mcc-$mnc"
        }
        return mccMnc
    }

    private fun getConnectionType(): Int? {
        val connectivityManager: ConnectivityManager = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var info: NetworkInfo? = null
        // Without ACCESS_NETWORK_STATE the active network is not queried, and the result is null
        // rather than a SecurityException.
        if (context.checkCallingOrSelfPermission(permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            info = connectivityManager.activeNetworkInfo
        }
        // Null when there is no active network or it is not connected.
        return if (info != null && info.isConnected) {
            // Any mobile network type counts as cellular, everything else as Wi-Fi
            var connectionType = CONNECTION_TYPE_WIFI
            val networkType: Int = info.type
            if (networkType == TYPE_MOBILE ||
                networkType == TYPE_MOBILE_DUN ||
                networkType == TYPE_MOBILE_HIPRI ||
                networkType == TYPE_MOBILE_MMS ||
                networkType == TYPE_MOBILE_SUPL
            ) {
                connectionType = CONNECTION_TYPE_CELL_UNKNOWN_G
            }
            connectionType
        } else {
            null
        }
    }
}
