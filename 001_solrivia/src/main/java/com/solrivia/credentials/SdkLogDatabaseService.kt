/*
 * Keeps a queue of SdkLog entries as one JSON array string in a private preferences file. save
 * appends to the end and shiftExactly removes from the front. Each call reads and decodes the
 * whole list, changes it and writes it back with a synchronous commit. Both calls are synchronized
 * on the instance, so one call's read and write never interleave with another's.
 */
package com.solrivia.credentials

import android.content.Context
import com.solrivia.serialization.json.defaultJson
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.builtins.ListSerializer

/** A persistent queue of SDK logs, oldest first, kept in the app's preferences. */
@Singleton
class SdkLogDatabaseService @Inject constructor(context: Context) {
    private val prefs = context.getSharedPreferences("solrivia_sdk_logs", Context.MODE_PRIVATE)
    private val serializer = ListSerializer(SdkLog.serializer())

    sealed class SdkLogSaveResult
    object SdkLogSaveSuccess : SdkLogSaveResult()
    data class SdkLogSaveFailure(val error: String) : SdkLogSaveResult()

    sealed class SdkLogDataLoadResult
    data class SdkLogDataLoadSuccess(val logs: List<SdkLog>) : SdkLogDataLoadResult()
    data class SdkLogDataLoadFailure(val error: String) : SdkLogDataLoadResult()

    /**
     * A missing key reads as an empty queue; a string that does not decode throws, which save and
     * shiftExactly turn into failure results.
     */
    private fun read(): List<SdkLog> = prefs.getString(KEY, null)?.let { defaultJson.decodeFromString(serializer, it) }.orEmpty()

    /**
     * commit writes before it returns and reports whether the write succeeded, and save maps that
     * Boolean to its result.
     */
    private fun write(logs: List<SdkLog>): Boolean = prefs.edit().putString(KEY, defaultJson.encodeToString(serializer, logs)).commit()

    /** Appends [logs] at the end of the queue. */
    @Synchronized
    fun save(logs: List<SdkLog>): SdkLogSaveResult = runCatching { write(read() + logs) }
        .fold({ if (it) SdkLogSaveSuccess else SdkLogSaveFailure("not written") }, { SdkLogSaveFailure(it.message ?: "not written") })

    /** Removes and returns the [count] oldest logs; fails, removing none, when fewer are queued. */
    @Synchronized
    fun shiftExactly(count: Int): SdkLogDataLoadResult = runCatching {
        // Example: with 5 logs queued and count 3, the first three are returned and 2 stay; with
        // count 6 the early return leaves all 5 in place.
        val queued = read()
        if (queued.size < count) return SdkLogDataLoadFailure("${queued.size} of $count logs queued")
        write(queued.drop(count))
        SdkLogDataLoadSuccess(queued.take(count))
    }.getOrElse { SdkLogDataLoadFailure(it.message ?: "not read") }

    private companion object {
        const val KEY = "queue"
    }
}
