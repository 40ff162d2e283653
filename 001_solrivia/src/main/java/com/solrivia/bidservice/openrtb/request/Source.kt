package com.solrivia.bidservice.openrtb.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Source object of the OpenRTB request; ext defaults to an Ext carrying the OMID partner name and
 * version, while tid stays null unless set.
 */
@Serializable
internal data class Source(
    /**
     * Transaction ID
     */
    @SerialName("tid")
    val tid: String? = null,

    @SerialName("ext")
    val ext: Ext? = Ext()
) {
    /**
     * Open Measurement (OMID) partner extension.
     */
    @Serializable
    data class Ext(
        /**
         * OMID Partner Name
         */
        @SerialName("omidpn")
        val omIdPartnerName: String? = "Solrivia",

        /**
         * OMID Partner version
         */
        @SerialName("omidpv")
        val omIdPartnerVersion: String? = "0.0.1"
    )
}
