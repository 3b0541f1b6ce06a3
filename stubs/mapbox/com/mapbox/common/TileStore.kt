// Stand-in for the Mapbox Maps SDK (not served by any registry here), written for this project.
package com.mapbox.common

import android.os.Handler
import android.os.Looper
import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.Value
import com.mapbox.geojson.CoordinateContainer
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.Point
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

fun interface Cancelable {
    fun cancel()
}

enum class NetworkRestriction { NONE }

/** A style and zoom range to store; equal options give equal descriptors. */
data class TilesetDescriptor(
    val styleURI: String,
    val minZoom: Byte,
    val maxZoom: Byte,
    val pixelRatio: Float,
)

class TileRegion(val id: String)

class TileRegionError(val message: String)

class TileRegionLoadProgress(val completedResourceCount: Long, val requiredResourceCount: Long)

class TileRegionLoadOptions private constructor(
    val geometry: Geometry?,
    val descriptors: List<TilesetDescriptor>,
    val metadata: Value?,
    val acceptExpired: Boolean,
    val networkRestriction: NetworkRestriction,
) {
    class Builder {
        private var geometry: Geometry? = null
        private var descriptors: List<TilesetDescriptor> = emptyList()
        private var metadata: Value? = null
        private var acceptExpired = false
        private var networkRestriction = NetworkRestriction.NONE

        fun geometry(geometry: Geometry): Builder = apply { this.geometry = geometry }
        fun descriptors(descriptors: List<TilesetDescriptor>): Builder = apply { this.descriptors = descriptors }
        fun metadata(metadata: Value): Builder = apply { this.metadata = metadata }
        fun acceptExpired(acceptExpired: Boolean): Builder = apply { this.acceptExpired = acceptExpired }
        fun networkRestriction(networkRestriction: NetworkRestriction): Builder =
            apply { this.networkRestriction = networkRestriction }

        fun build() = TileRegionLoadOptions(geometry, descriptors, metadata, acceptExpired, networkRestriction)
    }
}

/**
 * Keeps tile regions in memory for the process: every store from [create] shares them. Loads and
 * answers run on the main looper.
 */
class TileStore private constructor() {
    fun loadTileRegion(
        id: String,
        options: TileRegionLoadOptions,
        progressCallback: (TileRegionLoadProgress) -> Unit,
        resultCallback: (Expected<TileRegionError, TileRegion>) -> Unit,
    ): Cancelable {
        val required = options.descriptors.sumOf { tileCount(options.geometry, it.minZoom, it.maxZoom) }
        return SteppedLoad(
            required,
            { completed -> progressCallback(TileRegionLoadProgress(completed, required)) },
            {
                regions[id] = options
                resultCallback(Expected.value(TileRegion(id)))
            },
        )
    }

    fun tileRegionContainsDescriptors(
        id: String,
        descriptors: List<TilesetDescriptor>,
        callback: (Expected<TileRegionError, Boolean>) -> Unit,
    ) = postToMain {
        val options = regions[id]
        callback(
            if (options == null) Expected.error(unknown(id))
            else Expected.value(options.descriptors.containsAll(descriptors)),
        )
    }

    fun getAllTileRegions(callback: (Expected<TileRegionError, List<TileRegion>>) -> Unit) = postToMain {
        callback(Expected.value(regions.keys.map(::TileRegion)))
    }

    fun getTileRegionGeometry(id: String, callback: (Expected<TileRegionError, Geometry>) -> Unit) = postToMain {
        val geometry = regions[id]?.geometry
        callback(if (geometry == null) Expected.error(unknown(id)) else Expected.value(geometry))
    }

    private fun unknown(id: String) = TileRegionError("Tile region $id is not stored")

    companion object {
        private val regions = LinkedHashMap<String, TileRegionLoadOptions>()

        fun create(): TileStore = TileStore()
    }
}

internal fun postToMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/**
 * Reports progress in up to 10 steps, posted one after another to the main looper, then calls
 * [onDone]. Cancelling drops the pending step, so nothing further happens.
 */
internal class SteppedLoad(
    private val required: Long,
    private val onProgress: (completed: Long) -> Unit,
    private val onDone: () -> Unit,
) : Cancelable {
    private val handler = Handler(Looper.getMainLooper())
    private val steps = required.coerceIn(1, 10)
    private var step = 0L
    private var cancelled = false
    private val next = Runnable { advance() }

    init {
        handler.post(next)
    }

    private fun advance() {
        step++
        onProgress(required * step / steps)
        if (cancelled) return
        if (step < steps) handler.post(next) else onDone()
    }

    override fun cancel() {
        cancelled = true
        handler.removeCallbacks(next)
    }
}

/** Slippy-map tiles covering the geometry's bounding box, summed over the zoom range. */
private fun tileCount(geometry: Geometry?, minZoom: Byte, maxZoom: Byte): Long {
    val points = when (geometry) {
        is Point -> listOf(geometry)
        is CoordinateContainer<*> -> flatten(geometry.coordinates())
        else -> emptyList()
    }
    if (points.isEmpty()) return 0
    val west = points.minOf { it.longitude() }
    val east = points.maxOf { it.longitude() }
    val south = points.minOf { it.latitude() }
    val north = points.maxOf { it.latitude() }
    return (minZoom..maxZoom).sumOf { zoom ->
        val n = 1 shl zoom
        val columns = tileX(east, n) - tileX(west, n) + 1
        val rows = tileY(south, n) - tileY(north, n) + 1
        columns.toLong() * rows
    }
}

private fun flatten(coordinates: Any?): List<Point> = when (coordinates) {
    is Point -> listOf(coordinates)
    is List<*> -> coordinates.flatMap(::flatten)
    else -> emptyList()
}

private fun tileX(longitude: Double, n: Int): Int =
    floor((longitude + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)

private fun tileY(latitude: Double, n: Int): Int {
    val phi = Math.toRadians(latitude)
    return floor((1.0 - ln(tan(phi) + 1.0 / cos(phi)) / PI) / 2.0 * n).toInt().coerceIn(0, n - 1)
}
