/*
 * Stores and loads GPX routes in app-private storage, returning each parsed route together with
 * the file it was read from. SharedPreferences keep the filename of the last imported or
 * downloaded route and, for downloads, the slug it came from. loadInitialRoute reopens that file
 * and otherwise falls back to a bundled asset copied into storage. Uri imports and URL downloads
 * both stream through a SHA-256 digest into a temporary file, which is then renamed after the hash
 * so repeated content reuses one file. Every public method runs its file and network work on
 * Dispatchers.IO.
 */
package com.solvator.app.ui.map

import android.content.Context
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GpxRepository(
    private val context: Context,
) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    suspend fun loadInitialRoute(): StoredGpxRoute = withContext(Dispatchers.IO) {
        val lastRouteFilename = preferences.getString(LAST_ROUTE_FILENAME, null)
        if (lastRouteFilename != null) {
            val lastRouteFile = File(File(context.filesDir, "gpx"), lastRouteFilename)
            if (lastRouteFile.isFile) {
                // Any read or parse error becomes null here, so a damaged saved route falls back
                // to the bundled one instead of failing.
                val importedRoute = runCatching {
                    lastRouteFile.inputStream().use { input ->
                        StoredGpxRoute(GpxParser().parse(input), lastRouteFile)
                    }
                }.getOrNull()
                if (importedRoute != null) return@withContext importedRoute
                // The saved filename is dropped only when the file exists but cannot be parsed; if
                // the file is missing, the key is kept and the bundled route is still returned.
                preferences.edit().remove(LAST_ROUTE_FILENAME).apply()
            }
        }

        loadBundledRouteInternal()
    }

    suspend fun loadBundledRoute(): StoredGpxRoute = withContext(Dispatchers.IO) {
        loadBundledRouteInternal()
    }

    private fun loadBundledRouteInternal(): StoredGpxRoute {
        // The asset path already starts with "gpx/", so the copy lands in the same directory as
        // imported and shared routes.
        val destination = File(context.filesDir, BUNDLED_GPX_ASSET)
        destination.parentFile?.mkdirs()
        // The asset is copied only on first use; an existing copy is reused as is.
        if (!destination.exists()) {
            context.assets.open(BUNDLED_GPX_ASSET).use { input ->
                destination.outputStream().use { output -> input.copyTo(output) }
            }
        }

        return destination.inputStream().use { input ->
            StoredGpxRoute(GpxParser().parse(input), destination)
        }
    }

    suspend fun importFromUri(uri: Uri): StoredGpxRoute = withContext(Dispatchers.IO) {
        // Clearing the shared slug stops a later loadSharedRoute from treating this imported file
        // as its cached download.
        preferences.edit().remove(LAST_SHARED_ROUTE_SLUG).apply()
        val gpxDirectory = File(context.filesDir, "gpx").apply { mkdirs() }
        val temporaryFile = File(gpxDirectory, "importing.gpx")
        val digest = MessageDigest.getInstance("SHA-256")
        val source = requireNotNull(context.contentResolver.openInputStream(uri)) { "GPX file is unavailable." }
        source.use { input ->
            DigestInputStream(input, digest).use { digestInput ->
                temporaryFile.outputStream().use { output ->
                    digestInput.copyTo(output)
                }
            }
        }

        // Files are named after the first 16 hex digits of their SHA-256, so identical content is stored once.
        val contentKey = digest.digest().joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }.take(16)
        val destination = File(gpxDirectory, "imported-$contentKey.gpx")
        // An existing file with this name already holds the same content, so the new copy is
        // discarded.
        if (destination.exists()) {
            temporaryFile.delete()
        } else {
            temporaryFile.renameTo(destination)
        }

        val route = destination.inputStream().use { input ->
            GpxParser().parse(input)
        }
        preferences.edit()
            .putString(LAST_ROUTE_FILENAME, destination.name)
            .apply()
        StoredGpxRoute(route, destination)
    }

    suspend fun loadSharedRoute(slug: String, downloadUrl: String): StoredGpxRoute = withContext(Dispatchers.IO) {
        val lastRouteFilename = preferences.getString(LAST_ROUTE_FILENAME, null)
        val lastSharedSlug = preferences.getString(LAST_SHARED_ROUTE_SLUG, null)
        // A cache hit needs both a matching slug and a saved filename; importFromUri clears the
        // slug, so an import in between forces a fresh download.
        if (lastSharedSlug == slug && lastRouteFilename != null) {
            val cachedRoute = File(File(context.filesDir, "gpx"), lastRouteFilename)
            if (cachedRoute.isFile) {
                val route = cachedRoute.inputStream().use { input ->
                    GpxParser().parse(input)
                }
                return@withContext StoredGpxRoute(route, cachedRoute)
            }
        }

        val gpxDirectory = File(context.filesDir, "gpx").apply { mkdirs() }
        val temporaryFile = File(gpxDirectory, "downloading.gpx")
        val digest = MessageDigest.getInstance("SHA-256")
        // Timeouts are in milliseconds: 10 seconds to connect and 20 seconds per read.
        val connection = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            instanceFollowRedirects = true
        }
        try {
            // Reading responseCode sends the request; a non-2xx status makes check throw
            // IllegalStateException.
            val status = connection.responseCode
            check(status in 200..299) { "공유 GPX를 찾을 수 없어요." }
            // contentLengthLong is -1 when the server sends no length, which passes this check, so
            // the byte count in the loop below also enforces the limit.
            check(connection.contentLengthLong <= MAX_GPX_BYTES) { "공유 GPX 파일이 너무 커요." }
            connection.inputStream.use { input ->
                DigestInputStream(input, digest).use { digestInput ->
                    temporaryFile.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var downloadedBytes = 0L
                        while (true) {
                            val bytesRead = digestInput.read(buffer)
                            if (bytesRead < 0) break
                            downloadedBytes += bytesRead
                            // Counting bytes while reading stops an oversized or unlabelled body
                            // as soon as it passes 4 MiB, before those bytes are written.
                            check(downloadedBytes <= MAX_GPX_BYTES) { "공유 GPX 파일이 너무 커요." }
                            output.write(buffer, 0, bytesRead)
                        }
                    }
                }
            }
        } finally {
            // Runs on success and on any thrown check, so the connection is always released.
            connection.disconnect()
        }

        val contentKey = digest.digest().joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }.take(16)
        val destination = File(gpxDirectory, "shared-$contentKey.gpx")
        if (destination.exists()) {
            temporaryFile.delete()
        } else {
            temporaryFile.renameTo(destination)
        }

        val route = destination.inputStream().use { input ->
            GpxParser().parse(input)
        }
        // Saving the slug with the filename lets the next call with the same slug read this file
        // without a network request.
        preferences.edit()
            .putString(LAST_ROUTE_FILENAME, destination.name)
            .putString(LAST_SHARED_ROUTE_SLUG, slug)
            .apply()
        StoredGpxRoute(route, destination)
    }

    companion object {
        private const val PREFERENCES_NAME = "followme_route"
        private const val LAST_ROUTE_FILENAME = "last_route_filename"
        private const val LAST_SHARED_ROUTE_SLUG = "last_shared_route_slug"
        private const val BUNDLED_GPX_ASSET = "gpx/bukhansan-sample.gpx"
        /**
         * 4 MiB, which is 4,194,304 bytes.
         */
        private const val MAX_GPX_BYTES = 4L * 1024L * 1024L
    }
}
