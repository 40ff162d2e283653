/*
 * Models a native ad request whose markup, version and extension map to JSON keys request, ver and
 * ext.
 */
package com.solrivia.bidservice.openrtb.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Each field is nullable with a default, so decoding input that lacks a key fills in the default
 * markup, version or null ext.
 */
@Serializable
data class Native(
    // Default native ad request markup sent when none is supplied
    @SerialName("request") val request: String? = "{\"ver\":\"1.2\",\"context\":2,\"contextsubtype\":20,\"plcmttype\":1,\"seq\":0,\"assets\":[{\"required\":1,\"title\":{\"len\":40}},{\"required\":1,\"img\":{\"type\":1,\"w\":120,\"wmin\":120,\"h\":120,\"hmin\":120}},{\"required\":1,\"img\":{\"type\":3,\"w\":600,\"wmin\":600,\"h\":600,\"hmin\":600}},{\"required\":1,\"data\":{\"type\":1,\"len\":90}},{\"required\":1,\"data\":{\"type\":2,\"len\":120}},{\"required\":1,\"data\":{\"type\":12,\"len\":30}}],\"eventtrackers\":[{\"event\":1,\"methods\":[1,2]}]}",
    @SerialName("ver") val ver: String? = VERSION,
    @SerialName("ext") val ext: JsonObject? = null
) {
    /**
     * VERSION is the default for ver and equals the ver value written inside the default request
     * markup.
     */
    companion object { const val VERSION = "1.2" }
}
