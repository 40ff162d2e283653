package com.solrivia.mobile

import kotlinx.serialization.Serializable

/** Privacy signals: COPPA, GDPR, US privacy, GPP, consent and LGPD. */
@Serializable
data class PrivacyParams @JvmOverloads constructor(
    val coppaEnabled: Boolean = false,
    val subjectToGdpr: Boolean? = null,
    val subjectToCoppa: Boolean? = null,
    val usPrivacyString: String? = null,
    val gppString: String? = null,
    val gppSid: List<Int>? = null,
    val userConsentString: String? = null,
    val subjectToLgpd: Boolean? = null,
) {
    /**
     * Resolve [top] against this base. Values of [top] win when non-null;
     * `coppaEnabled` is OR-ed so it stays enabled if either side enables it.
     */
    fun withOverlay(top: PrivacyParams?): PrivacyParams {
        // A null overlay leaves the base as it is, so this returns the same instance rather than a
        // copy.
        if (top == null) return this
        // Null in top means unset, so top can never clear a base value. With base subjectToGdpr
        // true and top null, the result stays true.
        return PrivacyParams(
            coppaEnabled = this.coppaEnabled || top.coppaEnabled,
            subjectToGdpr = top.subjectToGdpr ?: subjectToGdpr,
            subjectToCoppa = top.subjectToCoppa ?: subjectToCoppa,
            usPrivacyString = top.usPrivacyString ?: usPrivacyString,
            gppString = top.gppString ?: gppString,
            gppSid = top.gppSid ?: gppSid,
            userConsentString = top.userConsentString ?: userConsentString,
            subjectToLgpd = top.subjectToLgpd ?: subjectToLgpd,
        )
    }
}
