/*
 * Shared helpers for room tests: a polling wait that runs the Robolectric main looper, fixture GPX
 * text, MockWebServer setup and shortcuts into the view model's room state. RoomServerTest starts
 * a RoomServer before each test and saves its address as the app's endpoint. Both room() and Peer
 * read url, so they only work after startServer has run. Peer joins through RoomApiClient, then
 * opens a RoomSocketClient with the session token the join returned.
 */
package com.solvator.app.room

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.solvator.app.roomserver.RoomServer
import com.solvator.app.ui.map.MapViewModel
import com.solvator.app.ui.map.RoomApiClient
import com.solvator.app.ui.map.RoomConnectionState
import com.solvator.app.ui.map.RoomParticipant
import com.solvator.app.ui.map.RoomSocketClient
import com.solvator.app.ui.map.RoomUiState
import com.solvator.app.ui.map.ServerEndpointStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Polls for up to 10 seconds on the monotonic clock. Each round first drains the main looper so
 * posted state updates land before cond is read. It then sleeps 5 ms so socket threads can make
 * progress, and throws IllegalStateException once the deadline passes.
 */
fun await(cond: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.nanoTime() < end) { "timed out" }
        Thread.sleep(5)
    }
}

/**
 * Two points 0.01° of latitude apart, about 1.1 km due north.
 */
fun gpx(name: String) = com.solvator.app.route.gpx(name, 37.6, 127.0, 37.61, 127.0)

/**
 * Responses are enqueued before start and served one per request, in the given order.
 */
fun mockServer(vararg responses: MockResponse) = MockWebServer().apply { responses.forEach(::enqueue); start() }

val MapViewModel.joined get() = roomState.value as? RoomUiState.Joined
val MapViewModel.error get() = (roomState.value as? RoomUiState.Error)?.message

fun MapViewModel.awaitConnected() = await { joined?.connectionState == RoomConnectionState.CONNECTED }

/** The room server stand-in on loopback, the app's server setting pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class RoomServerTest {
    /**
     * JUnit builds a new instance per test, so every test gets its own server.
     */
    private val server = RoomServer()
    lateinit var url: String

    @Before fun startServer() {
        url = server.start()
        // Saved so the app's own view model talks to this loopback server.
        ServerEndpointStore(app, url).save(url)
    }

    @After fun stopServer() = server.close()

    fun room(link: String? = null) = runBlocking { RoomApiClient(url).createRoom(null, link, 24).roomCode }

    /** Another device in the room, through the clients directly; connected when built. */
    inner class Peer(code: String, nickname: String) {
        val session = runBlocking { RoomApiClient(url).join(code, nickname, nickname) }
        /**
         * Volatile because the socket callback writes it on another thread while await reads it on
         * the test thread.
         */
        @Volatile var participants = emptyList<RoomParticipant>()
        val socket = RoomSocketClient(url, {}, {}, { participants = it }).apply { connect(code, session.sessionToken) }

        /**
         * Init runs after the property initialisers, so construction blocks until the first
         * non-empty participant list arrives.
         */
        init { await { participants.isNotEmpty() } }
    }
}
