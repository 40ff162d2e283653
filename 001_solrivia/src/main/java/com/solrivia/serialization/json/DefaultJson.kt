package com.solrivia.serialization.json

import kotlinx.serialization.json.Json

/**
 * Built once on first access, then the same instance is shared everywhere.
 */
val defaultJson: Json by lazy {
    Json {
        // ignore unknown fields
        ignoreUnknownKeys = true
        // ignore alternative names declared with @JsonNames
        useAlternativeNames = false
        // serializes default values
        encodeDefaults = true
        // null properties are omitted from the output
        explicitNulls = false
    }
}
