package com.solvator.app.ui.map

import android.util.Log

suspend fun createRoom(
    model: MapViewModel,
    publicGpxLink: String,
    expiresInHours: Int,
    nickname: String
) {
    val result = runCatching {
        val trimmedLink = publicGpxLink.trim()
        val slug = trimmedLink.takeIf { it.isNotEmpty() }?.let { model.gpxSlugFromPublicLink(it) }
        // A non-empty link that is not a public GPX link is treated as a direct external GPX URL
        val externalUrl = trimmedLink.takeIf { it.isNotEmpty() && slug == null }
        // Only links that yield no slug are validated here; this message becomes the room error
        // text.
        if (externalUrl != null && !model.isExternalGpxUrl(externalUrl)) {
            error("GPX 파일을 직접 열 수 있는 http 또는 https 링크를 확인해 주세요")
        }
        val created = model.roomApiClient.createRoom(slug, externalUrl, expiresInHours)
        // Creating and joining share one block, so a failed join reports failure even though the
        // room was already created.
        model.roomApiClient.join(
            roomCode = created.roomCode,
            nickname = nickname,
            clientId = model.deviceIdentityStore.id()
        )
    }
    result
        .onSuccess { joined -> model.setJoinedRoom(joined, isCreated = true) }
        .onFailure { _error ->
            Log.e("FollowMeRoom", "Failed to create and join a room", _error)
            model._roomState.value = RoomUiState.Error(_error.message ?: "공유방을 만들지 못했어요")
        }
}
