package com.solrivia.mobile

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf

/**
 * Runs [block] on the main dispatcher and turns the paused main looper, in step with real time,
 * until it ends; background threads keep running meanwhile.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun <T> onMain(timeoutMs: Long = 20_000, block: suspend CoroutineScope.() -> T): T {
    val result = GlobalScope.async(Dispatchers.Main) { block() }
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!result.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    return result.getCompleted()
}

/** Turns the main looper until [condition] holds. */
fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) = onMain(timeoutMs) {
    while (!condition()) kotlinx.coroutines.delay(10)
}
