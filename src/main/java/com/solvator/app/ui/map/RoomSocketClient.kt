package com.solvator.app.ui.map

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class RoomSocketClient(
    private val baseUrl: String,
    private val onConnected: (memberCount: Int?) -> Unit,
    private val onDisconnected: () -> Unit,
    private val onParticipants: (List<RoomParticipant>) -> Unit
) {
    @Volatile private var webSocket: WebSocket? = null
    /**
     * OkHttp pings every 20 s, and a missing pong fails the socket, which reaches onFailure.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    private val participantsByMemberId = linkedMapOf<String, RoomParticipant>()

    @Synchronized
    fun connect(roomCode: String, sessionToken: String, receivePositionBatches: Boolean = true) {
        // Dropping any earlier socket and its participants first keeps a new room from inheriting
        // the old room's members.
        close()
        val wsUrl = baseUrl.trimEnd('/').toWebSocketUrl() + "/v1/rooms/$roomCode/ws"
        val request = Request.Builder()
            .url(wsUrl)
            .header("Authorization", "Bearer $sessionToken")
            .build()

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Nothing is sent when batches are wanted; only the opt-out is announced.
                if (!receivePositionBatches) {
                    webSocket.send(
                        JSONObject()
                            .put("type", "client.visibility")
                            .put("payload", JSONObject().put("receivePositionBatches", false))
                            .toString()
                    )
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames from a socket already closed or replaced are dropped, as are unparseable
                // ones; the runCatching below also swallows exceptions thrown by the callbacks.
                if (!isCurrent(webSocket)) return
                val event = runCatching { JSONObject(text) }.getOrNull() ?: return
                runCatching {
                    when (event.optString("type")) {
                        "room.snapshot" -> {
                            // Member count is the snapshot's members array length, or null when
                            // absent.
                            onConnected(event.optJSONObject("payload")?.optJSONArray("members")?.length())
                            replaceParticipants(event.optJSONObject("payload")?.participants().orEmpty())
                        }
                        "hello" -> onConnected(null)
                        "room.positionBatch" -> mergeParticipants(event.optJSONObject("payload")?.participants().orEmpty())
                    }
                }
            }

            // A close from the server is answered, so that onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            // Clean close and failure both report the same disconnect, only for the current socket:
            // one already closed or replaced by close() must not mark a newer connection as lost.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (isCurrent(webSocket)) onDisconnected()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (isCurrent(webSocket)) onDisconnected()
            }
        })
    }

    fun publishPosition(latitude: Double, longitude: Double, accuracyMeters: Float) {
        // Does nothing while no socket is open.
        webSocket?.send(
            JSONObject()
                .put("type", "position.publish")
                .put(
                    "payload",
                    JSONObject()
                        .put("latitude", latitude)
                        .put("longitude", longitude)
                        .put("accuracyMeters", accuracyMeters)
                )
                .toString()
        )
    }

    @Synchronized
    fun close() {
        // 1000 is the WebSocket normal-closure code. The field is cleared first, so the closing
        // socket's own callbacks already find it replaced.
        webSocket.also { webSocket = null }?.close(1000, "client closing")
        participantsByMemberId.clear()
        onParticipants(emptyList())
    }

    // Waits for a connect() in progress, so a new socket's first callbacks find it already set.
    @Synchronized
    private fun isCurrent(socket: WebSocket) = socket === webSocket

    @Synchronized
    private fun replaceParticipants(participants: List<RoomParticipant>) {
        participantsByMemberId.clear()
        // Duplicate memberIds: the last entry wins but keeps the first one's position in order.
        participants.forEach { participantsByMemberId[it.memberId] = it }
        onParticipants(participantsByMemberId.values.toList())
    }

    /**
     * Members missing from a batch are kept; new ones are appended after known ones.
     */
    @Synchronized
    private fun mergeParticipants(participants: List<RoomParticipant>) {
        participants.forEach { incoming ->
            val existing = participantsByMemberId[incoming.memberId]
            // Position batches may omit the nickname; keep the one already known.
            participantsByMemberId[incoming.memberId] = incoming.copy(
                nickname = incoming.nickname.ifBlank { existing?.nickname.orEmpty() }
            )
        }
        onParticipants(participantsByMemberId.values.toList())
    }

    private fun String.toWebSocketUrl(): String {
        return when {
            startsWith("https://") -> replaceFirst("https://", "wss://")
            startsWith("http://") -> replaceFirst("http://", "ws://")
            else -> this
        }
    }
}

// Reads either a "members" snapshot array or a "positions" batch array.
private fun JSONObject.participants(): List<RoomParticipant> {
    // Members wins when both arrays are present.
    val members = optJSONArray("members") ?: optJSONArray("positions") ?: return emptyList()
    return buildList {
        for (index in 0 until members.length()) {
            val member = members.optJSONObject(index) ?: continue
            // Position fields may be nested under "position" or sit on the member itself.
            val position = member.optJSONObject("position") ?: member
            add(
                RoomParticipant(
                    memberId = member.optString("memberId"),
                    nickname = member.optString("nickname"),
                    latitude = position.numberOrNull("latitude"),
                    longitude = position.numberOrNull("longitude"),
                    accuracyMeters = position.numberOrNull("accuracyMeters"),
                    updatedAt = position.optString("updatedAt").takeIf { it.isNotBlank() }
                )
            )
        }
    }
}

private fun JSONObject.numberOrNull(name: String): Double? {
    // Missing or JSON null gives null rather than NaN; a non-numeric value still yields NaN.
    return if (has(name) && !isNull(name)) optDouble(name) else null
}
