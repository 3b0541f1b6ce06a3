package com.solvator.app.ui.map

/**
 * Normalization and health-check failures both reach onResult as failures, never thrown.
 */
suspend fun checkServerEndpoint(model: MapViewModel, value: String, onResult: (Result<Unit>) -> Unit) {
    val result = runCatching {
        val normalized = model.serverEndpointStore.normalize(value)
        RoomApiClient(normalized).healthCheck()
    }
    onResult(result)
}
