/*
 * Reports test mode as true when a TestMode class is on the classpath, checked once and lazily;
 * otherwise it returns the fallback unchanged.
 */
package com.solrivia.mobile

internal class AndroidTestModeHelper : TestModeHelper {

    private val testModeClassPresent by lazy {
        try {
            Class.forName("com.solrivia.mobile.TestMode")
            true
        } catch (_: ClassNotFoundException) {
            false
        }
    }

    override fun isTestMode(fallback: Boolean?): Boolean? {
        if (testModeClassPresent) return true
        return fallback
    }
}
