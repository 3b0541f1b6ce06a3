/*
 * Checks RoomApiClient and RoomSocketClient against scripted MockWebServer responses, with no room
 * server running. The first test maps HTTP failures to RoomApiException codes and shows which
 * route objects in a join reply are kept. The second feeds socket frames and records every
 * participant list and every value passed to the client's first callback.
 */
package com.solvator.app.room

import com.solvator.app.ui.map.RoomApiClient
import com.solvator.app.ui.map.RoomApiException
import com.solvator.app.ui.map.RoomSocketClient
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomRulesTest {
    @Test fun apiErrorsAndTheRoutesItAccepts() {
        // The 12-character id pairs with an unmarked or followme source, the 16-character one with
        // external. The other cases change the download host, the id length, the URL scheme or the
        // source, and the Boolean says whether join keeps the route.
        val id = "0123456789ab"
        val ext = "0123456789abcdef"
        val routes = listOf(
            """{"id":"$id","downloadUrl":"https://route-control.example/api/gpx/$id/download"}""" to true,
            """{"source":"followme","id":"$id","downloadUrl":"https://route-control-backup.example/api/gpx/$id/download"}""" to true,
            """{"source":"followme","id":"$id","downloadUrl":"https://other.example/api/gpx/$id/download"}""" to false,
            """{"source":"followme","id":"$ext","downloadUrl":"https://route-control.example/api/gpx/$ext/download"}""" to false,
            """{"source":"external","id":"$ext","downloadUrl":"http://files.example/a.gpx"}""" to true,
            """{"source":"external","id":"$ext","downloadUrl":"ftp://files.example/a.gpx"}""" to false,
            """{"source":"external","id":"$id","downloadUrl":"https://files.example/a.gpx"}""" to false,
            """{"source":"other","id":"$ext","downloadUrl":"https://files.example/a.gpx"}""" to false,
        )
        // Queue order matters: the first two joins get the 404 and the 500, then each later join
        // takes the next route reply in list order.
        val server = mockServer(
            MockResponse().setResponseCode(404).setBody("""{"code":"ROOM_NOT_FOUND","message":"방이 없어요"}"""),
            MockResponse().setResponseCode(500).setBody("""{"error":"x"}"""),
            *routes.map { MockResponse().setBody("""{"roomCode":"R","nickname":"n","sessionToken":"t","route":${it.first}}""") }.toTypedArray(),
        )
        // The URL from server.url("") ends in a slash, trimmed here so the client gets a bare base
        // URL.
        val client = RoomApiClient(server.url("").toString().trimEnd('/'))
        val join = { runBlocking { client.join("R", "n", "d") } }
        // A 404 whose body carries code and message passes both through. The 500 body has no code,
        // so the client falls back to REQUEST_FAILED and its generic message. The cast fails the
        // test if join throws anything else.
        val errors = List(2) { runCatching(join).exceptionOrNull() as RoomApiException }.map { it.code to it.message }
        assertEquals(listOf("ROOM_NOT_FOUND" to "방이 없어요", "REQUEST_FAILED" to "요청을 완료하지 못했어요"), errors)
        // The route JSON doubles as the assertion message, naming the failing case.
        routes.forEach { (route, accepted) -> assertEquals(route, accepted, join().route != null) }
    }

    @Test fun snapshotsReplaceBatchesMergeAndAClosedSocketStaysQuiet() {
        // Neither the non-JSON frame nor the unknown type yields a list. The first snapshot gives
        // a and b, with b's latitude 1 showing as 1.0. The batch updates a to 3.0, keeps b and
        // appends c. The second snapshot replaces everything with c, whose latitude is null
        // because that member has no position.
        val frames = listOf(
            "not json",
            """{"type":"hello"}""",
            """{"type":"room.snapshot","payload":{"members":[{"memberId":"a","nickname":"A"},{"memberId":"b","nickname":"B","position":{"latitude":1}}]}}""",
            """{"type":"room.positionBatch","payload":{"positions":[{"memberId":"a","latitude":3},{"memberId":"c","nickname":"C","latitude":5}]}}""",
            """{"type":"room.snapshot","payload":{"members":[{"memberId":"c","nickname":"C"}]}}""",
        )
        // The server upgrades the first request and pushes all frames on open. When the client
        // closes, it answers with one more batch before completing the close, a frame that must
        // not reach the client's callbacks.
        val server = mockServer(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = frames.forEach { webSocket.send(it) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.send("""{"type":"room.positionBatch","payload":{"positions":[{"memberId":"late"}]}}""")
                webSocket.close(1000, null)
            }
        }))
        // Thread-safe lists, since the callbacks arrive on OkHttp threads.
        val events = CopyOnWriteArrayList<Any?>()
        val seen = CopyOnWriteArrayList<List<String>>()
        val client = RoomSocketClient(server.url("").toString(), { events += it }, { events += "lost" }, { seen += it.map { p -> "${p.memberId}${p.nickname}${p.latitude}" } })
        client.connect("R", "t")
        // Four lists means an empty one before any frame plus one each from the snapshot, batch
        // and snapshot frames; close then adds a fifth, empty list.
        await { seen.size == 4 }
        client.close()
        // Gives the late batch and the close handshake time to arrive, so any callback fired after
        // close would show up in the assertions.
        Thread.sleep(300)
        // There is no lost entry, because closing from the client side does not report a lost
        // connection.
        assertEquals(listOf(null, 2, 1), events)
        assertEquals(listOf(listOf(), listOf("aAnull", "bB1.0"), listOf("aA3.0", "bB1.0", "cC5.0"), listOf("cCnull"), listOf()), seen)
    }
}
