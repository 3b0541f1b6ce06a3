// Stand-in for the Mapbox Maps SDK (not served by any registry here), written for this project.
package com.mapbox.maps.extension.compose.animation.viewport

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.mapbox.maps.CameraOptions

/** Holds the map camera as Compose state. */
class MapViewportState {
    var cameraOptions by mutableStateOf(CameraOptions(null, null))
        private set

    /** Changes the options set in [block]; the others keep their current value. */
    fun setCameraOptions(block: CameraOptions.Builder.() -> Unit) {
        val update = CameraOptions.Builder().apply(block).build()
        cameraOptions = CameraOptions(update.center ?: cameraOptions.center, update.zoom ?: cameraOptions.zoom)
    }
}

@Composable
fun rememberMapViewportState(init: MapViewportState.() -> Unit = {}): MapViewportState =
    remember { MapViewportState().apply(init) }
