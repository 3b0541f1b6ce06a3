// Stand-in for the Mapbox Maps SDK (not served by any registry here), written for this project.
package com.mapbox.maps.extension.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.mapbox.maps.extension.compose.animation.viewport.rememberMapViewportState
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.tan

/** Receiver of the map's content. */
class MapboxMapScope internal constructor()

/** What the annotations ask the map to draw. */
internal sealed interface MapItem

internal data class MapLine(val points: List<Point>, val color: Color, val width: Double) : MapItem

internal data class MapDot(val point: Point, val color: Color, val radius: Double) : MapItem

internal data class MapLabel(val point: Point, val text: String, val color: Color) : MapItem

private val LocalMapItems = staticCompositionLocalOf<SnapshotStateList<MapItem>> {
    error("Map annotations must be placed inside MapboxMap")
}

/** Keeps [item] on the enclosing map while the caller is in the composition. */
@Composable
internal fun MapItemEffect(item: MapItem) {
    val items = LocalMapItems.current
    DisposableEffect(items, item) {
        items.add(item)
        onDispose { items.remove(item) }
    }
}

/**
 * A plain surface drawing its annotations around the camera center, with no tiles: lines and dots
 * on a light background, and labels as [Text].
 */
@Composable
fun MapboxMap(
    modifier: Modifier = Modifier,
    mapViewportState: MapViewportState = rememberMapViewportState(),
    content: @Composable MapboxMapScope.() -> Unit = {},
) {
    val items = remember { mutableStateListOf<MapItem>() }
    val scope = remember { MapboxMapScope() }
    val camera = mapViewportState.cameraOptions
    var size by remember { mutableStateOf(IntSize.Zero) }
    Box(
        modifier
            .fillMaxSize()
            .clipToBounds()
            .background(Color(0xFFF2EFE9))
            .onSizeChanged { size = it }
            .drawBehind {
                for (item in items) {
                    when (item) {
                        is MapLine -> drawPoints(
                            item.points.map { project(it, camera, this.size) },
                            PointMode.Polygon,
                            item.color,
                            strokeWidth = item.width.dp.toPx(),
                            cap = StrokeCap.Round,
                        )
                        is MapDot -> drawCircle(item.color, item.radius.dp.toPx(), project(item.point, camera, this.size))
                        is MapLabel -> Unit
                    }
                }
            },
    ) {
        CompositionLocalProvider(LocalMapItems provides items) {
            scope.content()
        }
        for (label in items.filterIsInstance<MapLabel>()) {
            Text(
                label.text,
                Modifier.offset {
                    val at = project(label.point, camera, size.toSize())
                    IntOffset((at.x + 6.dp.toPx()).roundToInt(), (at.y - 10.dp.toPx()).roundToInt())
                },
                color = label.color,
            )
        }
    }
}

/** Web-Mercator position of [point] on a surface of [size] centered on the camera (256-dp tiles). */
private fun Density.project(point: Point, camera: CameraOptions, size: Size): Offset {
    val world = 256.dp.toPx() * 2.0.pow(camera.zoom ?: 0.0)
    val center = camera.center
    val x = mercatorX(point.longitude()) - mercatorX(center?.longitude() ?: 0.0)
    val y = mercatorY(point.latitude()) - mercatorY(center?.latitude() ?: 0.0)
    return Offset((size.width / 2 + x * world).toFloat(), (size.height / 2 + y * world).toFloat())
}

private fun mercatorX(longitude: Double) = (longitude + 180.0) / 360.0

private fun mercatorY(latitude: Double) = 0.5 - ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) / (2 * PI)
