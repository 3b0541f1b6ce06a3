package com.solvator.app.ui.map

/**
 * Any repository exception reaches the caller unchanged; nothing is caught.
 */
suspend fun loadInitialRoute(model: MapViewModel): StoredGpxRoute {
    return model.gpxRepository.loadInitialRoute()
}
