/*
 * Robolectric tests of the storage layer: GpxRepository import naming and de-duplication,
 * shared-route caching and its size cap, OfflineMapRepository region coverage, ServerEndpointStore
 * normalisation, and RoomSessionStore persistence. Each test talks to the classes directly, with
 * content served through the shadow content resolver or a MockWebServer.
 */
package com.solvator.app.route

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.solvator.app.ui.map.GpxRepository
import com.solvator.app.ui.map.OfflineMapRepository
import com.solvator.app.ui.map.RoomJoinResponse
import com.solvator.app.ui.map.RoomSessionStore
import com.solvator.app.ui.map.SavedRoomSession
import com.solvator.app.ui.map.ServerEndpointStore
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val gpxRepository = GpxRepository(app)

    /**
     * Registers the content at GPX_URI before importing, so each call reads exactly the given
     * text.
     */
    private fun import(content: String) = runBlocking {
        serve(content)
        gpxRepository.importFromUri(GPX_URI)
    }

    @Test
    fun importIsNamedByItsContentHashAndStoredOnce() {
        val content = gpx("Hashed", 1.0, 2.0, 1.01, 2.01)
        val first = import(content)
        // Lower-case hex of the SHA-256 of the content's UTF-8 bytes; the file name keeps the
        // first 16 hex characters.
        val hash = MessageDigest.getInstance("SHA-256").digest(content.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals("imported-${hash.take(16)}.gpx", first.file.name)
        assertEquals(first, import(content))
        // Importing the same content twice leaves one file in the directory.
        assertEquals(listOf(first.file.name), first.file.parentFile!!.list()!!.toList())
    }

    @Test
    fun sharedDownloadIsCachedBySlugAndCappedAt4MiB() = runBlocking {
        MockWebServer().use { server ->
            val url = server.url("/route.gpx").toString()
            val small = gpx("Shared", 1.0, 2.0, 1.01, 2.01)
            // Two replies are queued, but the loop below fetches only once because the second load
            // comes from the cache. The spare reply serves the reload after the import, which
            // shows that an import leaves slug1 to be fetched again.
            repeat(2) { server.enqueue(MockResponse().setBody(small)) }
            repeat(2) { assertEquals("Shared", gpxRepository.loadSharedRoute("slug1", url).route.name) }
            assertEquals(1, server.requestCount)
            import(gpx("Imported", 1.0, 2.0, 1.02, 2.02))
            gpxRepository.loadSharedRoute("slug1", url)
            assertEquals(2, server.requestCount)
            // 4 shl 20 is 4,194,304 characters, all ASCII, so exactly 4 MiB of bytes. The cap
            // itself is accepted but one more byte is not, whether the size comes with a
            // Content-Length or in 65,536-byte chunks without one.
            val full = small.padEnd(4 shl 20)
            server.enqueue(MockResponse().setBody(full))
            server.enqueue(MockResponse().setBody("$full "))
            server.enqueue(MockResponse().setChunkedBody("$full ", 1 shl 16))
            assertEquals("Shared", gpxRepository.loadSharedRoute("slug2", url).route.name)
            repeat(2) {
                // The two runs take the two oversized replies in queue order.
                val error = runCatching { gpxRepository.loadSharedRoute("slug3", url) }.exceptionOrNull()
                assertEquals("공유 GPX 파일이 너무 커요.", error?.message)
            }
        }
    }

    @Test
    fun aRegionStoredUnderAnotherIdThatCoversTheRouteCounts() {
        val offline = OfflineMapRepository(app)
        // The region covers the route's bounds plus the margin checked in RouteRulesTest. Errors
        // fail the test through ::fail, and idle runs the main-looper callbacks.
        offline.download(route(-33.9, 18.4, -33.8, 18.5), "gpx-cape-town", { _, _ -> }, {}, ::fail)
        idle()
        val answers = mutableListOf<Boolean>()
        offline.isDownloaded(route(-33.86, 18.44, -33.84, 18.46), "gpx-inside", answers::add)
        idle()
        // Latitudes -33.7 to -33.6 lie north of the stored region, whose top edge is -33.8 plus a
        // 2 km margin, near -33.782.
        offline.isDownloaded(route(-33.7, 18.4, -33.6, 18.5), "gpx-outside", answers::add)
        idle()
        assertEquals(listOf(true, false), answers)
    }

    @Test
    fun serverEndpointIsNormalized() {
        val store = ServerEndpointStore(app, "https://fallback.example")
        // Surrounding spaces and trailing slashes are stripped. Another scheme, an upper-case one,
        // or none at all makes normalize throw.
        assertEquals("http://10.0.2.2:8080", store.normalize("  http://10.0.2.2:8080// "))
        listOf("ftp://host", "HTTPS://host", "host.example").forEach { assertTrue(runCatching { store.normalize(it) }.isFailure) }
    }

    @Test
    fun roomSessionNeedsAllThreeKeysAndShowsEachCodeOnce() {
        val store = RoomSessionStore(app)
        // Writes two of the three keys straight into the store's preferences file; with the token
        // missing, read returns null.
        app.getSharedPreferences("followme_room_session", 0).edit().putString("room_code", "AB12").putString("nickname", "n").commit()
        assertNull(store.read())
        store.save(RoomJoinResponse("AB12", "n", 2, "token", null))
        assertEquals(SavedRoomSession("AB12", "n", "token"), store.read())
        assertTrue(store.shouldShowRoomCode("AB12"))
        store.markRoomCodeShown("AB12")
        assertFalse(store.shouldShowRoomCode("AB12"))
        assertTrue(store.shouldShowRoomCode("CD34"))
        store.clear()
        assertNull(store.read())
        // clear also forgets which codes were shown.
        assertTrue(store.shouldShowRoomCode("AB12"))
    }
}
