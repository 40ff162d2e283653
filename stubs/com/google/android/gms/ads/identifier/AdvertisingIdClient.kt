// Stand-in for play-services-ads-identifier (a device service): the id is made once per app and
// kept in its preferences; tracking is not limited.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info {
        val prefs = context.getSharedPreferences("gms-stand-in", Context.MODE_PRIVATE)
        val id = prefs.getString("advertising-id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("advertising-id", it).apply() }
        return Info(id, false)
    }
}
