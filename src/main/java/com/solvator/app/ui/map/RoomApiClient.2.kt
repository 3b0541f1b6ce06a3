package com.solvator.app.ui.map

import java.net.URL
import org.json.JSONObject

// Accepts a route only when its id and download URL match the expected form for its source.
private fun JSONObject.optRoute(): RoomRouteDescriptor? {
    val route = optJSONObject("route") ?: return null
    // A route with no "source" field is treated as a followme route.
    val source = route.optString("source", "followme")
    val id = route.optString("id")
    val downloadUrl = route.optString("downloadUrl")
    val expectedDownloadUrls = setOf(
        "https://route-control.example/api/gpx/$id/download",
        "https://route-control-backup.example/api/gpx/$id/download",
    )
    // Followme ids must be 12 lowercase hex characters and the URL must match a known host
    // exactly. External ids must be 16 lowercase hex characters and the URL may be any http(s)
    // address. A malformed URL counts as rejected.
    val safe = (source == "followme" && id.matches(Regex("[a-f0-9]{12}")) &&
        downloadUrl in expectedDownloadUrls) ||
        (source == "external" && id.matches(Regex("[a-f0-9]{16}")) &&
            runCatching { URL(downloadUrl).protocol in setOf("http", "https") }.getOrDefault(false))
    return if (safe) RoomRouteDescriptor(source, id, downloadUrl) else null
}
