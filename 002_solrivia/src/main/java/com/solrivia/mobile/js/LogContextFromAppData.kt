/*
 * Builds a lazy provider of logging context. Each call reads app data afresh, and if anything
 * throws, it falls back to device-only fields.
 */
package com.solrivia.mobile.js

import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.OS_VERSION_NAME
import com.solrivia.mobile.PLATFORM
import com.solrivia.mobile.js.modules.AppDataServiceBase
import com.solrivia.mobile.logger.LogContext

fun logContextFromAppData(appDataService: AppDataServiceBase): () -> LogContext = {
	try {
		// Any Throwable raised while building this context drops every app-specific field, not
		// only the one that failed.
		val appData = appDataService.getAppData()

		LogContext(
			bundle = appData.bundle,
			os = PLATFORM,
			osv = OS_VERSION_NAME,
			appKey = appData.key,
			displayManagerVer = appData.sdkVersion,
			appVersion = appData.version,
			ifa = InitParamsHolder.ifa,
		)
	}
	catch (throwable: Throwable) {
		// App data is unavailable; keep only the device-level fields
		LogContext(
			os = PLATFORM,
			osv = OS_VERSION_NAME,
			ifa = InitParamsHolder.ifa,
		)
	}
}
