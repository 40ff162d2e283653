/*
 * Checks that AdService built with no init state answers load with a not-initialized failure,
 * using an engine that returns an empty object for every script.
 */
package com.solrivia.mobile

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.js.JavaScriptEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdServiceTest {
    @Test
    fun loadBeforeInitializeAnswersNotInitialized() {
        val engine = object : JavaScriptEngine {
            override suspend fun evaluateJavaScript(script: String) = JavaScriptEngine.EvaluateSuccess("{}")
            override fun close() {}
        }
        // load runs on the main thread through onMain.
        val result = onMain { AdService(null, engine).load() }
        assertEquals(AdService.Result.Failure("Solrivia SDK not initialized"), result)
    }
}
