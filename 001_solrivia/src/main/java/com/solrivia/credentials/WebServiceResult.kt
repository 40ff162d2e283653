package com.solrivia.credentials

/** The outcome of a call to one of the SDK's servers. */
sealed class WebServiceResult<out T>

data class WebServiceSuccess<T>(val response: T) : WebServiceResult<T>()

data class WebServiceFailure(val error: WebServiceError) : WebServiceResult<Nothing>()

/** Why a call failed: the exception it threw, or the server's answer. */
data class WebServiceError(
    val throwable: Throwable? = null,
    val statusMessage: String? = null,
)
