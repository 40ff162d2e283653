/*
 * A suspend split-render error handler that discards every error it receives.
 */
package com.solrivia.mobile.bannerads

private class IgnoreSplitRenderError : suspend (Throwable) -> Unit {
    override suspend fun invoke(error: Throwable) = Unit
}
