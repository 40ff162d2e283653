package com.solrivia.mobile.logger

import kotlinx.serialization.json.Json

/** Shared JSON codec: omits nulls and default values when encoding. */
val LoggerJson = Json {
    // Null properties are left out of the encoded payload, and missing nullable fields decode as
    // null.
    explicitNulls = false
    encodeDefaults = false
}
