package com.solrivia.mobile.js

import kotlinx.serialization.json.Json

/**
 * Shared [Json] instance. Configured with permissive settings:
 * - `ignoreUnknownKeys` – unknown keys are silently ignored.
 * - `useAlternativeNames` – alternate field names are not used.
 * - `encodeDefaults` – default values are included in the output.
 * - `explicitNulls` – null properties are omitted (not serialized as `null`).
 */
val defaultJson: Json by lazy {
    // Built once on first use and shared by every caller.
    Json {
        ignoreUnknownKeys = true
        useAlternativeNames = false
        encodeDefaults = true
        explicitNulls = false
    }
}
