/*
 * Builds an AppData record for the running app from the context's package name, that package's
 * versionName from PackageManager, and the key in paramsHolder's params, which is blank when
 * params or key is null.
 */
package com.solrivia.mobile.js

import android.content.Context
import android.content.pm.PackageManager

import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.js.modules.AppData
import com.solrivia.mobile.js.modules.AppDataServiceBase

/**
 * Built-in [AppDataService] backed by Android's [PackageManager] and [InitParamsHolder].
 */
internal class AndroidAppDataService(
    private val context: Context,
    private val paramsHolder: InitParamsHolder
) : AppDataServiceBase() {

    /**
     * Collects the current app version, bundle id, and configured app identifier.
     */
    override fun getAppData(): AppData {
        // Both are declared outside the try, so if getPackageInfo throws, the package name already
        // read is still returned with a null version.
        var appVersion: String? = null
        var packageName: String? = null
        try {
            packageName = context.packageName
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            appVersion = packageInfo.versionName
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return AppData(
            version = appVersion,
            bundle = packageName,
            key = paramsHolder.params?.key ?: ""
        )
    }
}
