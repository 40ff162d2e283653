/*
 * Reads the app's display label, version name and package name through the package manager and
 * returns them together as AppData.
 */
package com.solrivia.bidservice

import android.content.Context

internal class AndroidAppDataService(
  private val context: Context,
) : AppDataService {
  override fun getAppData(): AppData {
    var appName = "(unknown)"
    var packageName: String? = null
    var versionName: String? = null

    // Any failure in this block is swallowed, and fields set before it keep their values, so the
    // result can pair a real package name with "(unknown)" and a null version.
    runCatching {
      packageName = context.packageName
      val packageManager = context.packageManager
      val applicationInfo = packageManager.getApplicationInfo(packageName!!, 0)
      appName = packageManager.getApplicationLabel(applicationInfo).toString()
      versionName = packageManager.getPackageInfo(packageName!!, 0).versionName
    }

    return AppData(appName, versionName, packageName)
  }
}
