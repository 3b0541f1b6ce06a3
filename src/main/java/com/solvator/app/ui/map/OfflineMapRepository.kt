/*
 * Downloads the Mapbox outdoors style pack and then a tile region shaped by the route's geometry,
 * and checks later whether both are still on the device. One progress callback serves both
 * download phases, so the counts it reports restart when the tile phase begins. The check needs
 * the style pack first, then tries the exact region id, then walks the stored regions one at a
 * time. A region counts only if it holds the same descriptor and its bounding box contains every
 * route point. All results come back through callbacks, not return values.
 */
package com.solvator.app.ui.map

import android.content.Context
import com.mapbox.bindgen.Value
import com.mapbox.common.Cancelable
import com.mapbox.common.NetworkRestriction
import com.mapbox.common.TileRegion
import com.mapbox.common.TileRegionLoadOptions
import com.mapbox.common.TileStore
import com.mapbox.common.TilesetDescriptor
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.Polygon
import com.mapbox.maps.MapboxMapsOptions
import com.mapbox.maps.OfflineManager
import com.mapbox.maps.StylePackLoadOptions
import com.mapbox.maps.TilesetDescriptorOptions

private const val OUTDOORS_STYLE_URI = "mapbox://styles/mapbox/outdoors-v12"

/**
 * Zoom range is inclusive, 10 through 16; the check reuses the same descriptor, so changing these
 * bounds can make earlier downloads stop counting as downloaded.
 */
private const val OFFLINE_MIN_ZOOM: Byte = 10

private const val OFFLINE_MAX_ZOOM: Byte = 16

/** Downloads and checks the Mapbox Tile Store region used by one imported route. */
class OfflineMapRepository(context: Context) {
    private val offlineManager = OfflineManager()
    /**
     * Screen density is passed as the descriptor's pixel ratio, so a region saved on one display
     * density may not match a descriptor built on another.
     */
    private val pixelRatio = context.resources.displayMetrics.density
    /**
     * Holds the style pack request first and is replaced by the tile region request, so a cancel
     * only stops the phase currently running; it is not cleared when a download finishes.
     */
    private var activeDownload: Cancelable? = null

    /** Caches the required style pack first, then the route-shaped tile region. */
    fun download(
        route: GpxRoute,
        regionId: String,
        onProgress: (completed: Long, required: Long) -> Unit,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        val descriptor = descriptor()
        activeDownload = offlineManager.loadStylePack(
            OUTDOORS_STYLE_URI,
            StylePackLoadOptions.Builder()
                .metadata(Value("followme-offline-style"))
                .acceptExpired(true)
                .build(),
            { progress -> onProgress(progress.completedResourceCount, progress.requiredResourceCount) },
            { stylePack ->
                if (stylePack.isError) {
                    onError(stylePack.error?.message ?: "오프라인 지도 스타일을 저장하지 못했어요.")
                } else {
                    // The tile region starts only after the style pack succeeds; a style error
                    // ends the download without trying any tiles.
                    activeDownload = tileStore().loadTileRegion(
                        regionId,
                        TileRegionLoadOptions.Builder()
                            .geometry(route.offlineRegionGeometry())
                            .descriptors(listOf(descriptor))
                            .metadata(Value("followme-offline-region"))
                            .acceptExpired(true)
                            .networkRestriction(NetworkRestriction.NONE)
                            .build(),
                        { progress -> onProgress(progress.completedResourceCount, progress.requiredResourceCount) },
                        { result ->
                            if (result.isError) {
                                onError(result.error?.message ?: "오프라인 지도를 저장하지 못했어요.")
                            } else {
                                onSuccess()
                            }
                        },
                    )
                }
            },
        )
    }

    /** Verifies style availability and tile-region containment without starting a download. */
    fun isDownloaded(
        route: GpxRoute,
        regionId: String,
        onResult: (Boolean) -> Unit,
    ) {
        offlineManager.getStylePack(OUTDOORS_STYLE_URI) { stylePack ->
            if (stylePack.isError) {
                onResult(false)
                // Without the style pack, the route is reported as unavailable even if its tiles
                // are stored.
                return@getStylePack
            }
            val descriptor = descriptor()
            val store = tileStore()
            // Fast path: region was downloaded with this exact ID.
            store.tileRegionContainsDescriptors(regionId, listOf(descriptor)) { exactResult ->
                if (exactResult.isValue && exactResult.value == true) {
                    onResult(true)
                    return@tileRegionContainsDescriptors
                }
                // Fallback: another stored region may cover the route's bounding box, in which
                // case the route is treated as available offline.
                store.getAllTileRegions { regionsResult ->
                    val regions = regionsResult.value ?: emptyList()
                    findCoveringRegion(store, regions, descriptor, route.offlineRegionGeometry(), onResult = onResult)
                }
            }
        }
    }

    fun cancelDownload() {
        activeDownload?.cancel()
        activeDownload = null
    }

    private fun tileStore(): TileStore =
        MapboxMapsOptions.getTileStore() ?: TileStore.create().also(MapboxMapsOptions::setTileStore)

    private fun descriptor(): TilesetDescriptor = offlineManager.createTilesetDescriptor(
        TilesetDescriptorOptions.Builder()
            .styleURI(OUTDOORS_STYLE_URI)
            .minZoom(OFFLINE_MIN_ZOOM)
            .maxZoom(OFFLINE_MAX_ZOOM)
            .pixelRatio(pixelRatio)
            .build(),
    )

    /**
     * Recurses through callbacks instead of a loop, checking one region per step and stopping at
     * the first match.
     */
    private fun findCoveringRegion(
        store: TileStore,
        regions: List<TileRegion>,
        descriptor: TilesetDescriptor,
        targetGeometry: Polygon,
        index: Int = 0,
        onResult: (Boolean) -> Unit,
    ) {
        // Past the end of the list, for example index 3 of three regions, this reports false.
        val region = regions.getOrNull(index) ?: run { onResult(false); return }
        store.tileRegionContainsDescriptors(region.id, listOf(descriptor)) { result ->
            if (result.isValue && result.value == true) {
                store.getTileRegionGeometry(region.id) { geomResult ->
                    if (geomResult.isValue && geometryCovers(geomResult.value as Geometry, targetGeometry)) {
                        onResult(true)
                    } else {
                        findCoveringRegion(store, regions, descriptor, targetGeometry, index + 1, onResult)
                    }
                }
            } else {
                findCoveringRegion(store, regions, descriptor, targetGeometry, index + 1, onResult)
            }
        }
    }

    /**
     * Compares the target's outer ring against the candidate ring's bounding box, not its exact
     * outline. Example: candidate longitudes 126 to 128 and latitudes 37 to 38 accept the point
     * (127, 37.5) and reject (129, 37.5).
     */
    private fun geometryCovers(candidate: Geometry, target: Polygon): Boolean {
        // A candidate geometry that is not a Polygon never counts as covering.
        val polygon = candidate as? Polygon ?: return false
        val ring = polygon.coordinates().firstOrNull().orEmpty()
        if (ring.isEmpty()) return false
        val minLon = ring.minOf { it.longitude() }
        val maxLon = ring.maxOf { it.longitude() }
        val minLat = ring.minOf { it.latitude() }
        val maxLat = ring.maxOf { it.latitude() }
        // An empty target ring passes, because all() is true for no points.
        return target.coordinates().firstOrNull().orEmpty().all { p ->
            p.longitude() in minLon..maxLon && p.latitude() in minLat..maxLat
        }
    }
}
