// Stand-in for play-services-appset (a device service): the app set id is made once per app and
// kept in its preferences, with app scope.
package com.google.android.gms.appset

import android.content.Context
import com.google.android.gms.tasks.Task
import java.util.UUID

object AppSet {
    @JvmStatic
    fun getClient(context: Context) = AppSetIdClient(context)
}

class AppSetIdClient(private val context: Context) {
    val appSetIdInfo: Task<AppSetIdInfo>
        get() {
            val prefs = context.getSharedPreferences("gms-stand-in", Context.MODE_PRIVATE)
            val id = prefs.getString("app-set-id", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("app-set-id", it).apply() }
            return Task(AppSetIdInfo(id, AppSetIdInfo.SCOPE_APP))
        }
}

class AppSetIdInfo(val id: String, val scope: Int) {
    companion object {
        const val SCOPE_APP = 1
    }
}
