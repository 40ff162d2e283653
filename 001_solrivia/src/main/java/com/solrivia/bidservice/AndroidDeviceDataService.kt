/*
 * Gathers screen size, hardware, locale, carrier, connection type, advertising ID and stored
 * privacy-consent strings into one DeviceData. The display is resolved once at construction.
 * getDeviceData then reads consent values from the default shared preferences under the IAB keys,
 * asks the advertising ID client for the ID and tracking flag, and uses private helpers to format
 * the MCC-MNC and classify the connection. The last IP refresh time comes from the injected
 * holder.
 */
package com.solrivia.bidservice

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import android.view.Display
import android.view.WindowManager
import android.webkit.WebSettings
import android.preference.PreferenceManager
import com.solrivia.ktx.nullIfEmpty
import com.solrivia.mobile.lastRefreshIpTimestampHolder.LastRefreshIpTimestampHolder
import com.solrivia.mobile.legacy.LogUtil
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Locale
import javax.inject.Inject

class AndroidDeviceDataService @Inject constructor(
    private val context: Context,
    private val lastRefreshIpTimestampHolder: LastRefreshIpTimestampHolder
) : DeviceDataService {

    /**
     * On API 30 and above the display comes from the context only when it is an Activity, so any
     * other context yields null here.
     */
    private val display: Display? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        (context as? Activity)?.display
    } else {
        @Suppress("DEPRECATION") val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay
    }

    override suspend fun getDeviceData(): DeviceData {
        // The Point starts at 0,0, so a null display reports a width and height of zero.
        val size = Point().also { display?.getRealSize(it) }

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        var gdprApplies: Int? = null
        var tcfConsentString: String? = null
        var tcfPurposeConsents: String? = null
        var gppString: String? = null
        var gppSectionIds: List<Int>? = null
        var usPrivacy: String? = null

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        // The presence check plus the 0-or-1 filter leave gdprApplies null when the key is missing
        // or holds any other value, such as -1.
        if (prefs.contains(KEY_TCF_GDPR_APPLIES)) {
            prefs.getInt(KEY_TCF_GDPR_APPLIES, -1).takeIf { it == 0 || it == 1 }?.let {
                gdprApplies = it
            }
        }
        prefs.getString(KEY_TCF_TC_STRING, null)?.let {
            tcfConsentString = it
        }
        prefs.getString(KEY_TCF_PURPOSE_CONSENTS, null)?.let {
            tcfPurposeConsents = it
        }
        prefs.getString(KEY_GPP_STRING, null)?.let {
            gppString = it
        }
        prefs.getString(KEY_GPP_SID, null)?.let {
            // For example "7, 8,x" parses to [7, 8], since entries that are not integers are
            // dropped; a list with no valid entry leaves gppSectionIds null rather than empty.
            val parsedIds = it.split(",").mapNotNull { str -> str.trim().toIntOrNull() }
            if (parsedIds.isNotEmpty()) {
                gppSectionIds = parsedIds
            }
        }
        prefs.getString(KEY_US_PRIVACY, null)?.let {
            usPrivacy = it
        }

        var advertisingId: String? = null
        var limitAdTracking: Boolean? = null
        // Any failure to fetch the advertising info is only logged, and both the ID and
        // limitAdTracking stay null.
        try {
            val adInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            advertisingId = adInfo.id
            limitAdTracking = adInfo.isLimitAdTrackingEnabled
        } catch (e: Exception) {
            LogUtil.error(TAG, e.message ?: "")
        }

        // An empty MCC-MNC becomes null, while the carrier name is passed through as the telephony
        // manager returns it.
        return DeviceData(
            density = context.resources.displayMetrics.density,
            width = size.x,
            height = size.y,
            make = Build.MANUFACTURER,
            model = Build.MODEL,
            hw = Build.HARDWARE,
            os = "android",
            osVersion = Build.VERSION.RELEASE,
            language = Locale.getDefault().language,
            userAgent = WebSettings.getDefaultUserAgent(context),
            mccMnc = getMccMnc(telephonyManager)?.nullIfEmpty(),
            carrier = telephonyManager.networkOperatorName,
            connection = getConnectionType(),
            advertisingId = advertisingId,
            limitAdTracking = limitAdTracking,
            selectedIpLastRefreshTimestamp = lastRefreshIpTimestampHolder.getLastRefreshTimeMillis(),
            usPrivacyString = usPrivacy,
            gdprApplies = gdprApplies,
            tcfConsentString = tcfConsentString,
            tcfPurposeConsents = tcfPurposeConsents,
            gppString = gppString,
            gppSectionIds = gppSectionIds
        )
    }

    /**
     * Reads the configuration's screen width and height in dp, unlike getDeviceData, which reports
     * the display's real size.
     */
    override fun getScreenVirtualWidthAndHeight(): Pair<Int, Int> {
        val conf = context.resources.configuration
        return Pair(conf.screenWidthDp, conf.screenHeightDp)
    }

    /**
     * Returns MCC MNC composite as a dashed String "mcc-mnc".
     */
    private fun getMccMnc(telephonyManager: TelephonyManager): String? {
        // The operator string is the MCC's three digits followed by the MNC, so "310260" becomes
        // "310-260"; strings of three characters or fewer give null.
        val networkOperator = telephonyManager.networkOperator
        if (networkOperator.isNotEmpty() && networkOperator.length > 3) {
            val mccMnc = StringBuilder()
            mccMnc.append(networkOperator.substring(0, 3))
            mccMnc.append("-")
            mccMnc.append(networkOperator.substring(3))
            return mccMnc.toString()
        }
        return null
    }

    /**
     * Returns the connection type being used.
     */
    private fun getConnectionType(): Int? {
        @Suppress("deprecation") var networkInfo: NetworkInfo? = null
        val cm = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Without ACCESS_NETWORK_STATE the active network is never queried, so the result is null,
        // the same as when disconnected.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            networkInfo = cm.activeNetworkInfo
        }
        var cType: Int? = null
        if (networkInfo != null && networkInfo.isConnected) {
            // Each mobile type maps to cellular of unknown generation, and any other connected
            // type is reported as wifi.
            cType = when (networkInfo.type) {
                ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_DUN, ConnectivityManager.TYPE_MOBILE_HIPRI, ConnectivityManager.TYPE_MOBILE_MMS, ConnectivityManager.TYPE_MOBILE_SUPL -> CONNECTION_TYPE_CELL_UNKNOWN_G
                else -> CONNECTION_TYPE_WIFI
            }
        }
        return cType
    }

    /**
     * The connection codes are the values getConnectionType returns, and the keys name the consent
     * entries read from the default shared preferences.
     */
    companion object {
        const val TAG = "AndroidDeviceDataService"
        const val CONNECTION_TYPE_WIFI = 2
        const val CONNECTION_TYPE_CELL_UNKNOWN_G = 3
        const val KEY_TCF_TC_STRING = "IABTCF_TCString"
        const val KEY_TCF_GDPR_APPLIES = "IABTCF_gdprApplies"
        const val KEY_TCF_PURPOSE_CONSENTS = "IABTCF_PurposeConsents"
        const val KEY_GPP_STRING = "IABGPP_HDR_GppString"
        const val KEY_GPP_SID = "IABGPP_GppSID"
        const val KEY_US_PRIVACY = "IABUSPrivacy_String"
    }
}
