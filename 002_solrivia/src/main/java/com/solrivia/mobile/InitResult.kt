package com.solrivia.mobile

/** Result of [SolriviaMobile.initialize]. */
sealed class InitResult

data object InitSuccess : InitResult()

/** [error] is the reason init failed. */
data class InitFailure(val error: String) : InitResult()
