package com.solrivia.mobile.credentialsHolder

import com.solrivia.credentials.CredentialsResponse

object CredentialsHolder {
    var credentialsResponse: CredentialsResponse? = null

    fun updateIp(ip: String) {
        // Does nothing until credentialsResponse is set; an IPv6 address goes to ipv6, any other to
        // ipv4, and the other fields keep their values.
        credentialsResponse = if (':' in ip) credentialsResponse?.copy(ipv6 = ip) else credentialsResponse?.copy(ipv4 = ip)
    }
}
