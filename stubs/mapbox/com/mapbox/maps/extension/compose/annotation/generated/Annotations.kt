// Stand-in for the Mapbox Maps SDK (not served by any registry here), written for this project.
package com.mapbox.maps.extension.compose.annotation.generated

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.compose.MapDot
import com.mapbox.maps.extension.compose.MapItemEffect
import com.mapbox.maps.extension.compose.MapLabel
import com.mapbox.maps.extension.compose.MapLine

class PolylineAnnotationState {
    var lineColor: Color = Color.Black
    var lineWidth: Double = 2.0
}

class CircleAnnotationState {
    var circleColor: Color = Color.Black
    var circleRadius: Double = 5.0
}

class PointAnnotationState {
    var textField: String? = null
    var textColor: Color = Color.Black
}

/** Draws [points] as a line on the enclosing map. */
@Composable
fun PolylineAnnotation(points: List<Point>, init: PolylineAnnotationState.() -> Unit = {}) {
    val state = PolylineAnnotationState().apply(init)
    MapItemEffect(MapLine(points, state.lineColor, state.lineWidth))
}

/** Draws a filled dot at [point] on the enclosing map. */
@Composable
fun CircleAnnotation(point: Point, init: CircleAnnotationState.() -> Unit = {}) {
    val state = CircleAnnotationState().apply(init)
    MapItemEffect(MapDot(point, state.circleColor, state.circleRadius))
}

/** Shows the text field next to [point] on the enclosing map; without text it shows nothing. */
@Composable
fun PointAnnotation(point: Point, init: PointAnnotationState.() -> Unit = {}) {
    val state = PointAnnotationState().apply(init)
    state.textField?.let { MapItemEffect(MapLabel(point, it, state.textColor)) }
}
