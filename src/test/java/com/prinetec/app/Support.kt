/*
 * Test helpers: FakeServer answers on a loopback port from its own thread and records each request
 * as one line. logIn writes the Prefs of a held session. waitFor pumps the main looper so posted
 * results land while background work runs.
 */
package com.prinetec.app

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.robolectric.Shadows.shadowOf

/** Loopback fake of the payment server: fixed answers per "METHOD /path", every request kept. */
class FakeServer : AutoCloseable {
    /**
     * The key is method and full path, such as "GET /api/app/me"; a later on() with the same key
     * replaces the answer.
     */
    private val routes = HashMap<String, Pair<Int, String>>()
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Port 0 lets the system pick a free port, and url reads back the bound one.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val key = "${ex.requestMethod} ${ex.requestURI.path}"
            // Recorded as method, path, the Authorization header ("null" when absent), then the
            // body.
            requests += "$key ${ex.requestHeaders.getFirst("Authorization")} ${ex.requestBody.readBytes().decodeToString()}"
            // Unrouted requests get 404 with a missing message.
            val (status, body) = routes[key] ?: (404 to """{"message":"missing"}""")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${http.address.port}"

    fun on(method: String, path: String, body: String, status: Int = 200) = apply { routes["$method /api/app$path"] = status to body }

    /**
     * Iterating a synchronized list needs its lock held, because the server thread appends to
     * requests.
     */
    fun saw(prefix: String) = synchronized(requests) { requests.any { it.startsWith(prefix) } }

    /**
     * Stops at once, so later calls to url cannot connect.
     */
    override fun close() = http.stop(0)
}

/** A held session against [server], as LoginActivity leaves it. */
fun logIn(ctx: Context, server: String, merchant: String = """{"business_name":"Rahim Store","subscribed":true}""") {
    // The token "tok" is what requests then carry as "Bearer tok".
    Prefs(ctx).apply { this.server = server; token = "tok"; merchantJson = merchant; deviceJson = "{}" }
}

/** Runs the main looper until [done] holds, while Bg's threads answer. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idling runs callbacks posted to the main thread, and the sleep leaves time for other
        // threads.
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
    }
}
