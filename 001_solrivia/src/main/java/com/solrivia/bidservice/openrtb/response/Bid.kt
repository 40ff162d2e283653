package com.solrivia.bidservice.openrtb.response

import com.solrivia.serialization.json.defaultJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Every field defaults to null, so a response missing any of these keys still decodes.
 */
@Serializable
data class Bid(
    val id: String? = null,
    @SerialName("impid") val impId: String? = null,
    val price: Double? = null,
    val adm: String? = null,
    @SerialName("crid") val crId: String? = null,
    @SerialName("w") val width: Int? = null,
    @SerialName("h") val height: Int? = null,
    @SerialName("nurl") val nUrl: String? = null,
    @SerialName("burl") val bUrl: String? = null,
    @SerialName("lurl") val lUrl: String? = null,
    @SerialName("adid") val adId: String? = null,
    @SerialName("adomain") val aDomain: List<String>? = null,
    val bundle: String? = null,
    @SerialName("iurl") val iUrl: String? = null,
    val cid: String? = null,
    val tactic: String? = null,
    val cat: List<String>? = null,
    val attr: List<Int>? = null,
    val api: Int? = null,
    val protocol: Int? = null,
    @SerialName("qagmediarating") val qagmediaRating: Int? = null,
    val language: String? = null,
    @SerialName("dealid") val dealId: String? = null,
    @SerialName("wratio") val wRatio: Int? = null,
    @SerialName("hratio") val hRatio: Int? = null,
    val exp: Int? = null,
    val ext: JsonObject? = null
) {
    /**
     * Decoded from ext on first read and cached. Null when ext or its "solrivia" key is absent. A
     * malformed value throws here, not when the Bid itself is decoded.
     */
    val solrivia: Solrivia? by lazy {
        ext?.get("solrivia")?.let {
            defaultJson.decodeFromJsonElement<Solrivia>(it)
        }
    }

    val nroa: Nroa? by lazy {
        ext?.get("nroa")?.let {
            defaultJson.decodeFromJsonElement<Nroa>(it)
        }
    }

    // Click target with the auction bid id macro substituted by this bid's id
    val clickTarget: String? by lazy {
        // Every occurrence of the literal macro is replaced. A null id replaces it with an empty
        // string.
        solrivia?.clickTarget?.replace("\${AUCTION_BID_ID}", id ?: "")
    }
}
