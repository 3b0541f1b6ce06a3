// Stand-in for the Mapbox Maps SDK (not served by any registry here), written for this project.
package com.mapbox.bindgen

/** Opaque metadata attached to offline requests. */
class Value(val contents: String)

/** Either an error or a value; exactly one of [error] and [value] is set. */
class Expected<E, V> internal constructor(val error: E?, val value: V?) {
    val isError: Boolean get() = error != null
    val isValue: Boolean get() = error == null

    internal companion object {
        fun <E, V> value(value: V): Expected<E, V> = Expected(null, value)
        fun <E, V> error(error: E): Expected<E, V> = Expected(error, null)
    }
}
