package com.solvator.app.ui.map

import android.net.Uri

/**
 * Import errors are not caught here; they reach the caller.
 */
suspend fun importGpxRoute(model: MapViewModel, uri: Uri): StoredGpxRoute {
    return model.gpxRepository.importFromUri(uri)
}
