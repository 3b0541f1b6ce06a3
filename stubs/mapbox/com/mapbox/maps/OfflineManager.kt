// Stand-in for the Mapbox Maps SDK (not served by any registry here), written for this project.
package com.mapbox.maps

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.Value
import com.mapbox.common.Cancelable
import com.mapbox.common.SteppedLoad
import com.mapbox.common.TileStore
import com.mapbox.common.TilesetDescriptor
import com.mapbox.common.postToMain

object MapboxMapsOptions {
    private var store: TileStore? = null

    fun getTileStore(): TileStore? = store

    fun setTileStore(tileStore: TileStore?) {
        store = tileStore
    }
}

class StylePack(val styleURI: String)

class StylePackError(val message: String)

class StylePackLoadProgress(val completedResourceCount: Long, val requiredResourceCount: Long)

class StylePackLoadOptions private constructor(val metadata: Value?, val acceptExpired: Boolean) {
    class Builder {
        private var metadata: Value? = null
        private var acceptExpired = false

        fun metadata(metadata: Value): Builder = apply { this.metadata = metadata }
        fun acceptExpired(acceptExpired: Boolean): Builder = apply { this.acceptExpired = acceptExpired }
        fun build() = StylePackLoadOptions(metadata, acceptExpired)
    }
}

class TilesetDescriptorOptions private constructor(
    val styleURI: String,
    val minZoom: Byte,
    val maxZoom: Byte,
    val pixelRatio: Float,
) {
    class Builder {
        private var styleURI = ""
        private var minZoom: Byte = 0
        private var maxZoom: Byte = 16
        private var pixelRatio = 1f

        fun styleURI(styleURI: String): Builder = apply { this.styleURI = styleURI }
        fun minZoom(minZoom: Byte): Builder = apply { this.minZoom = minZoom }
        fun maxZoom(maxZoom: Byte): Builder = apply { this.maxZoom = maxZoom }
        fun pixelRatio(pixelRatio: Float): Builder = apply { this.pixelRatio = pixelRatio }
        fun build() = TilesetDescriptorOptions(styleURI, minZoom, maxZoom, pixelRatio)
    }
}

/**
 * Keeps style packs in memory for the process: every manager shares them. Loads and answers run
 * on the main looper.
 */
class OfflineManager {
    fun loadStylePack(
        styleURI: String,
        options: StylePackLoadOptions,
        progressCallback: (StylePackLoadProgress) -> Unit,
        resultCallback: (Expected<StylePackError, StylePack>) -> Unit,
    ): Cancelable = SteppedLoad(
        1,
        { completed -> progressCallback(StylePackLoadProgress(completed, 1)) },
        {
            val pack = StylePack(styleURI)
            stylePacks[styleURI] = pack
            resultCallback(Expected.value(pack))
        },
    )

    fun getStylePack(styleURI: String, callback: (Expected<StylePackError, StylePack>) -> Unit) = postToMain {
        val pack = stylePacks[styleURI]
        callback(
            if (pack == null) Expected.error(StylePackError("Style pack $styleURI is not stored"))
            else Expected.value(pack),
        )
    }

    fun createTilesetDescriptor(options: TilesetDescriptorOptions) =
        TilesetDescriptor(options.styleURI, options.minZoom, options.maxZoom, options.pixelRatio)

    private companion object {
        val stylePacks = HashMap<String, StylePack>()
    }
}
