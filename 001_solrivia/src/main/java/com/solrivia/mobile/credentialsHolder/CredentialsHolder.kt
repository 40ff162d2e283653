package com.solrivia.mobile.credentialsHolder

import com.solrivia.credentials.CredentialsResponse

object CredentialsHolder {
    var credentialsResponse: CredentialsResponse? = null

    fun updateIp(ip: String) {
        // Does nothing until credentialsResponse is set; the other fields keep their values.
        credentialsResponse = credentialsResponse?.copy(ipv4 = ip)
    }
}
