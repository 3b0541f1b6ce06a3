package com.solvator.app.ui.map

/**
 * Failures are not caught here and propagate to the caller.
 */
suspend fun loadBundledRoute(model: MapViewModel): StoredGpxRoute {
    return model.gpxRepository.loadBundledRoute()
}
