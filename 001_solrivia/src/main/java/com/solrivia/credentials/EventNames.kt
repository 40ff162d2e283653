package com.solrivia.credentials

/** Names of the SDK's events, as the servers receive them. */
enum class EventNames(val value: String) {
    START("start"),
}
