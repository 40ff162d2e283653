package com.solrivia.legacy

import com.solrivia.di.SolriviaMobileModule
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.headersOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Answers the credentials SDK's servers by host in place of the network, and keeps each request
 * as host to body.
 */
class Servers(private val answers: Map<String, () -> Pair<HttpStatusCode, String>>) {
    val requests = CopyOnWriteArrayList<Pair<String, String>>()

    val engine = MockEngine { request ->
        val body = (request.body as? OutgoingContent.ByteArrayContent)?.bytes()?.let(::String).orEmpty()
        requests += request.url.host to body
        val (status, answer) = answers[request.url.host]?.invoke() ?: (HttpStatusCode.NotFound to "")
        respond(answer, status, headersOf(HttpHeaders.ContentType, ContentType.Application.Json.toString()))
    }

    fun bodies(host: String) = requests.filter { it.first == host }.map { it.second }

    /** Makes the Dagger graph reach these servers. */
    fun install() = apply { SolriviaMobileModule.engineForTest = engine }
}
