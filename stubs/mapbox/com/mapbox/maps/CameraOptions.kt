// Stand-in for the Mapbox Maps SDK (not served by any registry here), written for this project.
package com.mapbox.maps

import com.mapbox.geojson.Point

class CameraOptions(val center: Point?, val zoom: Double?) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null

        fun center(center: Point?): Builder = apply { this.center = center }
        fun zoom(zoom: Double?): Builder = apply { this.zoom = zoom }
        fun build() = CameraOptions(center, zoom)
    }
}
