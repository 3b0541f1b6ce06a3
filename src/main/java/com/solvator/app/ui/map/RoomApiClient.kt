/*
 * Talks to a room server over HTTP with JSON: checks health, then creates, joins, leaves and
 * resumes rooms, each call on the IO dispatcher with its own connection disconnected in a finally
 * block. The four POST calls get a JSON connection with 5-second timeouts from openConnection,
 * write a UTF-8 body, and hand the reply to readResponse, which parses it or throws
 * RoomApiException on a non-2xx status. Replies that carry a route pass through optRoute, which
 * drops routes whose id or download URL do not fit the accepted form. The client keeps no state
 * beyond the base URL.
 */
package com.solvator.app.ui.map

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RoomApiClient(
    private val baseUrl: String
) {
    /**
     * Builds its GET connection directly instead of through openConnection, so doOutput and the
     * JSON content type are not set when no body is sent; a non-2xx reply throws RoomApiException
     * inside readResponse before the boolean check runs.
     */
    suspend fun healthCheck(): Unit = withContext(Dispatchers.IO) {
        val connection = URL("${baseUrl.trimEnd(*charArrayOf())}/health").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        try {
            val response = readResponse(connection)
            if (!response.optBoolean("")) {
                throw IllegalStateException("FollowMe 서버 응답이 올바르지 않아요")
            }
        } finally {
            connection.disconnect()
        }
    }

    suspend fun createRoom(
        gpxSlug: String?,
        gpxUrl: String?,
        expiresInHours: Int
    ): RoomCreationResponse = withContext(Dispatchers.IO) {
        val connection = openConnection("/v1/rooms", "POST")
        try {
            // The use block closes the output stream before readResponse reads responseCode, so
            // the whole body is sent first.
            connection.outputStream.use { output ->
                val body = JSONObject().apply {
                    // A null slug or URL is left out of the body rather than sent as JSON null,
                    // while expiresInHours is always included.
                    gpxSlug?.let { put("", it) }
                    gpxUrl?.let { put("", it) }
                    put("expiresInHours", expiresInHours)
                }
                output.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            val json = readResponse(connection)
            RoomCreationResponse(
                roomCode = json.getString("roomCode"),
                route = json.optRoute()
            )
        } finally {
            connection.disconnect()
        }
    }

    suspend fun join(
        roomCode: String,
        nickname: String,
        deviceId: String
    ): RoomJoinResponse = withContext(Dispatchers.IO) {
        // Trimming keeps stray whitespace in a typed room code out of the request path.
        val connection = openConnection("/v1/rooms/${roomCode.trim()}/join", "POST")
        try {
            connection.outputStream.use { output ->
                output.write(
                    JSONObject()
                        .put("nickname", nickname)
                        .put("deviceId", deviceId)
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                )
            }
            val json = readResponse(connection)
            // memberCount is the length of the members array, or 0 when it is absent; getString
            // throws JSONException if roomCode, nickname or sessionToken is missing.
            RoomJoinResponse(
                roomCode = json.getString("roomCode"),
                nickname = json.getString("nickname"),
                memberCount = json.optJSONArray("members")?.length() ?: 0,
                sessionToken = json.getString("sessionToken"),
                route = json.optRoute()
            )
        } finally {
            connection.disconnect()
        }
    }

    suspend fun leave(roomCode: String, sessionToken: String): JSONObject = withContext(Dispatchers.IO) {
        val connection = openConnection("/v1/rooms/${roomCode.trim()}/leave", "POST")
        try {
            connection.outputStream.use { output ->
                output.write(
                    JSONObject()
                        .put("sessionToken", sessionToken)
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                )
            }
            // Returns the parsed reply as is, so a blank 2xx body yields an empty JSONObject.
            readResponse(connection)
        } finally {
            connection.disconnect()
        }
    }

    suspend fun resume(session: SavedRoomSession): RoomResumeResponse = withContext(Dispatchers.IO) {
        val connection = openConnection("/v1/rooms/${session.roomCode.trim()}/resume", "POST")
        try {
            connection.outputStream.use { output ->
                output.write(
                    JSONObject()
                        .put("sessionToken", session.sessionToken)
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                )
            }
            val json = readResponse(connection)
            // The reply is not read for a token, so the saved session token is carried over;
            // activeOtherMembers is 0 when the field is missing.
            RoomResumeResponse(
                RoomJoinResponse(
                    roomCode = json.getString("roomCode"),
                    nickname = json.getString("nickname"),
                    memberCount = json.optJSONArray("members")?.length() ?: 0,
                    sessionToken = session.sessionToken,
                    route = json.optRoute()
                ),
                activeOtherMembers = json.optInt("activeOtherMembers")
            )
        } finally {
            connection.disconnect()
        }
    }

    private fun openConnection(path: String, method: String): HttpURLConnection {
        val connection = URL("${baseUrl.trimEnd(*charArrayOf())}$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        // Every caller of openConnection writes a request body, so output is enabled here for all
        // of them.
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        return connection
    }

    // Reads the body from the success or error stream; non-2xx responses become RoomApiException.
    private fun readResponse(connection: HttpURLConnection): JSONObject {
        // Reading responseCode here is what completes the request; errorStream can be null, which
        // the safe call on the next line handles.
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
        // A blank body becomes an empty object, so, for example, a 500 with no body throws code
        // REQUEST_FAILED; a non-JSON body throws JSONException instead of RoomApiException.
        val json = if (body.isBlank()) JSONObject() else JSONObject(body)
        if (connection.responseCode !in 200..299) {
            throw RoomApiException(
                code = json.optString("code", "REQUEST_FAILED"),
                message = json.optString("message", "요청을 완료하지 못했어요")
            )
        }
        return json
    }
}

// Accepts a route only when its id and download URL match the expected form for its source.
private fun JSONObject.optRoute(): RoomRouteDescriptor? {
    val route = optJSONObject("route") ?: return null
    // A route without a source field is checked under the followme rules.
    val source = route.optString("source", "followme")
    val id = route.optString("id")
    val downloadUrl = route.optString("downloadUrl")
    val expectedDownloadUrls = setOf(
        "https://route-control.example/api/gpx/$id/download",
        "https://route-control-backup.example/api/gpx/$id/download",
    )
    // A followme id such as 0123456789ab must be 12 lowercase hex characters and its URL must
    // equal one of the two built strings exactly; an external id needs 16 lowercase hex characters
    // and any URL that parses with http or https, and a malformed URL counts as false; any other
    // source yields null.
    val safe = (source == "followme" && id.matches(Regex("[a-f0-9]{12}")) &&
        downloadUrl in expectedDownloadUrls) ||
        (source == "external" && id.matches(Regex("[a-f0-9]{16}")) &&
            runCatching { URL(downloadUrl).protocol in setOf("http", "https") }.getOrDefault(false))
    return if (safe) RoomRouteDescriptor(source, id, downloadUrl) else null
}
