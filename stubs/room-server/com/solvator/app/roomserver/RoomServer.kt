// A stand-in for the FollowMe room server, which cannot be had here: HTTP and WebSocket on one port
// through okhttp's mockwebserver, written from the app's own client code (RoomApiClient,
// RoomSocketClient). The room logic is in Rooms.kt.
package com.solvator.app.roomserver

import java.io.Closeable
import java.net.InetAddress
import java.time.Clock
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * The room server: `start()` returns the base URL (e.g. `http://127.0.0.1:40123`), `close()`
 * stops it. The clock decides when rooms end.
 */
class RoomServer(clock: Clock = Clock.systemUTC()) : Closeable {
    private val rooms = Rooms(clock)
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
    }

    fun start(address: InetAddress = InetAddress.getLoopbackAddress(), port: Int = 0): String {
        server.start(address, port)
        val host = address.hostAddress.let { if (':' in it) "[$it]" else it }
        return "http://$host:${server.port}"
    }

    override fun close() {
        rooms.closeAllSockets()
        server.shutdown()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val segments = request.requestUrl?.pathSegments.orEmpty()
        val method = request.method
        return try {
            when {
                method == "GET" && segments == listOf("health") -> json(200, JSONObject().put("", true))
                method == "POST" && segments == listOf("v1", "rooms") -> json(200, rooms.create(body(request)))
                segments.size == 4 && segments[0] == "v1" && segments[1] == "rooms" -> {
                    val code = segments[2]
                    when ("$method ${segments[3]}") {
                        "POST join" -> json(200, rooms.join(code, body(request)))
                        "POST resume" -> json(200, rooms.resume(code, body(request)))
                        "POST leave" -> json(200, rooms.leave(code, body(request)))
                        "GET ws" -> upgrade(code, request)
                        else -> throw notFound()
                    }
                }
                else -> throw notFound()
            }
        } catch (error: RoomError) {
            json(error.status, JSONObject().put("code", error.code).put("message", error.message))
        } catch (error: Exception) {
            Logger.getLogger(RoomServer::class.java.name).log(Level.WARNING, "request failed", error)
            json(
                500,
                JSONObject().put("code", "INTERNAL").put("message", "서버에서 요청을 처리하지 못했어요"),
            )
        }
    }

    private fun upgrade(code: String, request: RecordedRequest): MockResponse {
        val token = request.getHeader("Authorization")
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring("Bearer ".length)
            ?.trim()
        val listener = rooms.socketListener(code, token)
        if (!request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
            throw RoomError(426, "UPGRADE_REQUIRED", "웹소켓 연결이 필요해요")
        }
        return MockResponse().withWebSocketUpgrade(listener)
    }

    private fun body(request: RecordedRequest): JSONObject {
        val text = request.body.readUtf8()
        if (text.isBlank()) return JSONObject()
        return runCatching { JSONObject(text) }.getOrNull()
            ?: throw RoomError(400, "INVALID_JSON", "요청 형식이 올바르지 않아요")
    }

    private fun json(status: Int, body: JSONObject): MockResponse =
        MockResponse()
            .setResponseCode(status)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(body.toString())

    private fun notFound() = RoomError(404, "NOT_FOUND", "요청한 주소를 찾을 수 없어요")
}

/** Starts the server alone: `[address (127.0.0.1)] [port (8080)]`; prints the base URL and runs until killed. */
fun main(args: Array<String>) {
    val address = InetAddress.getByName(args.getOrElse(0) { "127.0.0.1" })
    val port = args.getOrNull(1)?.toInt() ?: 8080
    val server = RoomServer()
    val url = server.start(address, port)
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    println(url)
    Thread.currentThread().join()
}
