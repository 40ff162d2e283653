/*
 * Fetches a remote JS bundle descriptor, decides which bundle the running app should take, and
 * keeps the chosen bundle and its descriptor in an on-disk cache. load reads info.json over HTTP
 * and runs a fixed order of checks: dev bundle, app-specific bundle, SDK support bundle, minimum
 * OS, then main version. It returns a Result, and a Success carries exactly the bundle and Info
 * that saveBundleToCache takes. Cache writes and cache reads all run on one coroutine scope, which
 * by default runs one task at a time. A process-wide loaded flag makes later load calls return
 * NoUpdates once a bundle has been chosen or found current.
 */
package com.solrivia.mobile.js

import com.solrivia.ktx.compareVersions
import com.solrivia.mobile.BuildKonfig
import com.solrivia.mobile.OS_VERSION
import com.solrivia.mobile.PLATFORM
import com.solrivia.mobile.js.modules.AppDataServiceBase
import com.solrivia.mobile.logger.ErrorCode
import com.solrivia.mobile.logger.LogService
import com.solrivia.mobile.logger.kotlinBundleLoadError
import com.solrivia.mobile.logger.kotlinSdkEvent
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.utils.io.readText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.io.buffered
import kotlinx.io.writeString
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * By default devMode follows the build's JS_ENV, and the HTTP client gives up after 5000 ms on
 * connect, on socket idle or on the whole request. The scope defaults to the shared single-task
 * companion scope.
 */
class JSBundleSource(
    private val cacheDir: String,
    private val appDataService: AppDataServiceBase,
    private val logService: LogService,
    private val devMode: Boolean = BuildKonfig.JS_ENV == "dev",
    internal val httpClient: HttpClient = HttpClient {
        install(HttpTimeout) {
            socketTimeoutMillis = 5000
            requestTimeoutMillis = 5000
            connectTimeoutMillis = 5000
        }
    },
    private val fileSystem: FileSystem = SystemFileSystem,
    private val coroutineScope: CoroutineScope = Companion.coroutineScope
) {
    // Built once per instance from the app data service, and invoked at each log send to attach
    // context.
    private val logContext = logContextFromAppData(appDataService)

    // Delegates with devMode taken from the build's JS_ENV and every other parameter left at its
    // default.
    constructor(
        cacheDir: String,
        appDataService: AppDataServiceBase,
        logService: LogService
    ) : this(cacheDir, appDataService, logService, BuildKonfig.JS_ENV == "dev")

    companion object {
        private const val CACHE_DIR = "solrivia"
        private const val BUNDLE_NAME = "bundle.js"
        private const val INFO_NAME = "info.json"
        // Shared by all instances in the process. It is set only when load returns Success or the
        // version check finds nothing newer, so failures leave it false and a later load call
        // retries.
        private var loaded = false

        // Clears the process-wide flag so the next load call runs its checks again.
        internal fun resetForTests() {
            loaded = false
        }

        // This scope doesn't belong to any structured concurrency hierarchy.
        @OptIn(ExperimentalCoroutinesApi::class)
        private val coroutineScope by lazy {
            // limitedParallelism(1) runs at most one task of this scope at a time, and
            // SupervisorJob keeps one failed task from cancelling the others.
            CoroutineScope(
                Dispatchers.Default.limitedParallelism(1)
                    .plus(CoroutineName("SolriviaJsBundleSource"))
                    .plus(SupervisorJob())
            )
        }
    }

    // Downloads info.json from the given base URL and decodes it; network and parse errors
    // propagate to load's catch.
    private suspend fun getInfo(baseUrl: String): Info {
        val result = httpClient.get("$baseUrl/$INFO_NAME").bodyAsText()
        return defaultJson.decodeFromString(result)
    }

    suspend fun load(currentVersion: String): Result {
        // Once loaded, load returns without making any network request.
        if (loaded) {
            return Result.NoUpdates
        }

        return try {
            if (devMode) {
                // Dev environment always takes the dev bundle
                val info = getInfo(BuildKonfig.BUNDLE_URL_DEV)
                // devBundle, if set, replaces the default bundle path under the dev base URL; no
                // version or requirement checks apply in dev mode.
                val bundle = httpClient.get(info.devBundle ?: "${BuildKonfig.BUNDLE_URL_DEV}/$BUNDLE_NAME").bodyAsText()
                loaded = true
                return Result.Success(bundle, info)
            }

            val info = getInfo(BuildKonfig.BUNDLE_URL)
            val appData = appDataService.getAppData()

            // App bundle version is greater than current => use app bundle
            val appBundleInfo = info.appBundle?.platformBundle?.get(appData.bundle)
            val appBundleUrl = appBundleInfo?.url
            val appBundleVersion = appBundleInfo?.version
            if (appBundleUrl != null && appBundleVersion != null &&
                compareVersions(appBundleVersion, currentVersion) == 1
            ) {
                val bundle = httpClient.get(appBundleUrl).bodyAsText()
                loaded = true
                return Result.Success(bundle, info)
            }

            // Min SDK version is greater than current => only a newer support bundle can be used
            val minSdkVersion = info.minSdkVersion?.platformVersion
            // Support bundles are keyed by the SDK's own version, so an SDK below the minimum can
            // still get a bundle listed for it. If none is newer than current, Failure is returned
            // without setting loaded, and the OS and main-version checks are skipped.
            if (minSdkVersion != null && compareVersions(minSdkVersion, appData.sdkVersion) == 1) {
                val supportBundleInfo = info.supportBundle?.platformBundle?.get(appData.sdkVersion)
                val supportBundleUrl = supportBundleInfo?.url
                val supportBundleVersion = supportBundleInfo?.version
                if (supportBundleUrl != null && supportBundleVersion != null &&
                    compareVersions(supportBundleVersion, currentVersion) == 1
                ) {
                    val bundle = httpClient.get(supportBundleUrl).bodyAsText()
                    loaded = true
                    return Result.Success(bundle, info)
                }
                return Result.Failure("New js bundle required SDK version ${info.minSdkVersion?.platformVersion} or higher")
            }

            // Min OS version is greater than current => error
            val minOsVersion = info.minOsVersion?.platformVersion
            // Reached only when the SDK meets the minimum or none is given; an OS below the
            // minimum fails without setting loaded.
            if (minOsVersion != null && compareVersions(minOsVersion, OS_VERSION) == 1) {
                return Result.Failure("New js bundle required OS version ${info.minOsVersion?.platformVersion} or higher")
            }

            // Main version is unset, lower or equal => no updates
            val version = info.version
            // A missing version counts as no update and does set loaded, unlike the requirement
            // failures above.
            if (version == null || compareVersions(version, currentVersion) != 1) {
                loaded = true
                return Result.NoUpdates
            }

            // Main version is greater than provided => use main bundle
            val bundle = httpClient.get(info.prodBundle ?: "${BuildKonfig.BUNDLE_URL}/$BUNDLE_NAME").bodyAsText()
            loaded = true
            Result.Success(bundle, info)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            e.printStackTrace()
            logService.send(kotlinBundleLoadError("bundle-source-load-failed", e.message, logContext()))
            Result.Failure(e.message ?: "unable to load js bundle")
        }
    }

    // Returns immediately and the write happens later on coroutineScope; errors are only logged
    // and never reach the caller.
    fun saveBundleToCache(bundle: String, info: Info) {
        coroutineScope.launch {
            try {
                val currentInfo = readInfoFromCache()

                // Skips the write when the cached info has the same version, including when both
                // versions are null; dev mode always rewrites.
                if (currentInfo != null && currentInfo.version == info.version && !devMode) {
                    // Bundle doesn't contain changes
                    return@launch
                }

                val cachePath = Path(cacheDir)
                val saveDirPath = Path(cachePath, CACHE_DIR)

                if (!fileSystem.exists(saveDirPath)) {
                    fileSystem.createDirectories(saveDirPath)
                }

                // The bundle is written before info.json. If writing the bundle fails, the cached
                // info keeps its old version, so the next save does not skip.
                val filePath = Path(saveDirPath, BUNDLE_NAME)

                if (fileSystem.exists(filePath)) {
                    fileSystem.delete(filePath)
                }

                fileSystem.sink(filePath).buffered().use {
                    it.writeString(bundle)
                }

                // info.json is written last, and it is what the version check above reads on the
                // next save.
                val infoPath = Path(saveDirPath, INFO_NAME)

                if (fileSystem.exists(infoPath)) {
                    fileSystem.delete(infoPath)
                }

                fileSystem.sink(infoPath).buffered().use {
                    it.writeString(defaultJson.encodeToString(info))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                e.printStackTrace()
                logService.send(kotlinSdkEvent("bundle-cache-write-failed", e.message, logContext(), ErrorCode.BUNDLE_LOAD))
            }
        }
    }

    // Runs on the shared scope, so with the default scope it does not overlap a pending cache
    // write. A missing file gives null, and read errors are logged and also give null.
    suspend fun getBundleFromCache(): String? = coroutineScope.async {
        try {
            val saveDirPath = Path(cacheDir, CACHE_DIR)
            val filePath = Path(saveDirPath, BUNDLE_NAME)

            if (!fileSystem.exists(filePath)) {
                return@async null
            }

            fileSystem.source(filePath).use {
                it.buffered().readText()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logService.send(kotlinSdkEvent("bundle-cache-read-failed", e.message, logContext(), ErrorCode.BUNDLE_LOAD))
            null
        }
    }.await()

    // Goes through the scope for the same ordering against cache writes as getBundleFromCache.
    suspend fun getInfoFromCache(): Info? = coroutineScope.async {
        readInfoFromCache()
    }.await()

    // Not dispatched on its own: saveBundleToCache calls it from inside its task, and
    // getInfoFromCache wraps it. A missing file and bad JSON both yield null, but only the bad
    // JSON is logged.
    private suspend fun readInfoFromCache(): Info? {
        val saveDirPath = Path(cacheDir, CACHE_DIR)
        val filePath = Path(saveDirPath, INFO_NAME)

        return try {
            if (!fileSystem.exists(filePath)) {
                return null
            }

            val json = fileSystem.source(filePath).use {
                it.buffered().readText()
            }
            defaultJson.decodeFromString(json)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logService.send(kotlinSdkEvent("info-cache-read-failed", e.message, logContext(), ErrorCode.BUNDLE_LOAD))
            null
        }
    }

    // Success pairs the bundle text with the Info it was chosen from; Failure carries a readable
    // message.
    sealed class Result {
        data class Success(val bundle: String, val info: Info) : Result()
        object NoUpdates : Result()
        data class Failure(val error: String) : Result()
    }

    // Every field defaults to null, so keys absent from info.json decode as null. The checks that
    // use them are then skipped, and a missing version means no update.
    @Serializable
    data class Info(
        val version: String? = null,
        val minSdkVersion: MinSdk? = null,
        val minOsVersion: MinOs? = null,
        val supportBundle: Bundle? = null,
        val prodBundle: String? = null,
        val devBundle: String? = null,
        val appBundle: Bundle? = null
    )

    // platformVersion picks the entry for PLATFORM once, on first access; other platforms get
    // null, which disables the check.
    @Serializable
    data class MinSdk(
        val android: String? = null,
        val ios: String? = null
    ) {
        val platformVersion by lazy {
            when (PLATFORM) {
                "ios" -> ios
                "android" -> android
                else -> null
            }
        }
    }

    // On Android the OS minimum is read from androidSdk, and load compares it with OS_VERSION.
    @Serializable
    data class MinOs(
        val androidSdk: String? = null,
        val ios: String? = null
    ) {
        val platformVersion by lazy {
            when (PLATFORM) {
                "ios" -> ios
                "android" -> androidSdk
                else -> null
            }
        }
    }

    // The maps are keyed by appData.bundle for appBundle and by appData.sdkVersion for
    // supportBundle.
    @Serializable
    data class Bundle(
        val android: Map<String, BundleInfo>? = null,
        val ios: Map<String, BundleInfo>? = null
    ) {
        val platformBundle by lazy {
            when (PLATFORM) {
                "ios" -> ios
                "android" -> android
                else -> null
            }
        }
    }

    // load needs both url and version, and it ignores an entry that lacks either.
    @Serializable
    data class BundleInfo(
        val version: String? = null,
        val url: String? = null
    )
}
