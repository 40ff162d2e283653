package com.solrivia.example

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts [ExampleActivity] under Robolectric, the host, and runs its main looper until it is done. */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val deadline = System.currentTimeMillis() + 60_000
        while (!controller.get().finished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        controller.pause().stop().destroy()
        check(controller.get().finished) { "the example did not finish" }
    }
}
