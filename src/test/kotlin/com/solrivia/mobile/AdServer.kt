package com.solrivia.mobile

import com.solrivia.mobile.js.modules.SharedHttpClients
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Answers the shared HTTP pools in place of the ad server and log sink, and keeps every POST:
 * the bundle's events arrive as {event, key, args}.
 */
class AdServer {
    val posts = CopyOnWriteArrayList<Pair<String, String>>()

    init {
        SharedHttpClients.resetForTest()
        SharedHttpClients.setFactoryForTest {
            HttpClient(MockEngine { request ->
                if (request.method == HttpMethod.Post) {
                    posts += request.url.toString() to String((request.body as OutgoingContent.ByteArrayContent).bytes())
                }
                respond("{}")
            })
        }
    }

    /** The bundle's events of this name, as their args. */
    fun events(name: String): List<JsonObject> = posts.filter { it.first.endsWith("/event") }
        .map { Json.parseToJsonElement(it.second).jsonObject }
        .filter { it["event"]?.jsonPrimitive?.content == name }
        .map { it["args"]!!.jsonObject }

    fun awaitEvent(name: String): JsonObject {
        waitUntil { events(name).isNotEmpty() }
        return events(name).last()
    }
}
