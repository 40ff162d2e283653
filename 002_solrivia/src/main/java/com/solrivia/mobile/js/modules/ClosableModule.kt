package com.solrivia.mobile.js.modules

/** A bridge module that releases its scope and resources when the engine closes. */
interface ClosableModule {
    fun close()
}
