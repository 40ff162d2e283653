package com.solrivia.bidservice.openrtb.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This object contains information known or derived about the human user of
 * the device (i.e., the audience for advertising).
 * The user id is an exchange artifact and may be subject to rotation
 * or mapping to a more stable exchange-independent id.
 */
@Serializable
data class User(
    /**
     * Exchange-specific ID for the user.
     * At least one of id or buyeruid is recommended.
     */
    val id: String? = null,

    /** Buyer-specific ID for the user as mapped by the exchange for the buyer. */
    @SerialName("buyeruid")
    val buyerUid: String? = null,

    /**
     * Year of birth as a 4-digit integer.
     */
    val yob: Int? = null,

    /**
     * Gender, where "M" = male, "F" = female, "O" = known to be
     * other (i.e., omitted is unknown).
     */
    val gender: String? = null,

    /**
     * Comma-separated list of keywords, interests, or intent.
     */
    val keywords: String? = null,

    /**
     * Optional feature to pass bidder data that was set in the exchanger's UI.
     * Exchanges may recognize data passed here.
     */
    @SerialName("customdata")
    val customData: String? = null,

    /**
     * Location of the user’s home base defined by a Geo object.
     * This is not necessarily their current location.
     */
    val geo: Geo? = null,

    /**
     * Holds format extensions.
     */
    val ext: Ext? = null,

    /**
     * Additional user or user segment data.
     */
    val data: List<Data>? = null
) {
    /**
     * Unlike buyeruid and customdata on User, purposeConsents has no SerialName, so it is written
     * and read under its camelCase property name. Every field defaults to null, so an ext that
     * carries only one of them still decodes.
     */
    @Serializable
    data class Ext(
        /**
         * TC String from the IAB Consent Management Framework
         */
        val consent: String? = null,
        val purposeConsents: String? = null
    )

    /**
     * This empty companion lets extension functions be declared on User.Companion and called as
     * User.name(...).
     */
    companion object
}
