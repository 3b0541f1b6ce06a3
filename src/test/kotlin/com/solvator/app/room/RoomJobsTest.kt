/*
 * Drives MapViewModel end to end against the room server from RoomServerTest, with Peer acting as
 * a second member that sees what the view model publishes. Several tests build more than one view
 * model on the same application, so the session saved by one is what the next finds at start.
 * Network work is awaited by polling, while reconnect timing is stepped through the main looper's
 * shadow clock.
 */
package com.solvator.app.room

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.net.Uri
import android.os.Looper
import com.solvator.app.ui.map.LocationShareService
import com.solvator.app.ui.map.MapViewModel
import com.solvator.app.ui.map.RoomApiClient
import com.solvator.app.ui.map.RoomApiException
import com.solvator.app.ui.map.RoomConnectionState.CONNECTING
import com.solvator.app.ui.map.RoomConnectionState.DISCONNECTED
import com.solvator.app.ui.map.RoomParticipant
import com.solvator.app.ui.map.RoomSessionStore
import com.solvator.app.ui.map.RoomSocketClient
import com.solvator.app.ui.map.RoomUiState
import com.solvator.app.ui.map.RouteUiState
import com.solvator.app.ui.map.SavedRoomSession
import com.solvator.app.ui.map.SharedRouteState
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class RoomJobsTest : RoomServerTest() {
    /**
     * Asks the server directly to resume a session and returns its error code. If the resume
     * succeeds, there is no exception and the cast throws, which fails the test.
     */
    private fun expired(session: SavedRoomSession) =
        (runCatching { runBlocking { RoomApiClient(url).resume(session) } }.exceptionOrNull() as RoomApiException).code

    @Test fun joinSeesTheOtherMemberAndKeepsTheSavedNickname() {
        val code = room()
        val a = Peer(code, "A")
        val vm = MapViewModel(app)
        vm.joinRoom(code, "B")
        vm.awaitConnected()
        val token = vm.joined!!.sessionToken
        assertEquals(listOf("B", 2), listOf(vm.joined!!.nickname, vm.joined!!.memberCount))
        await { vm.participants.value.map { it.nickname } == listOf("A", "B") && a.participants.size == 2 }
        vm.resetRoomState()
        vm.joinRoom(code, "C")
        // The refusal is checked right after the call with no wait, while this device is still
        // joined as B.
        assertEquals("이 기기는 이미 'B'으로 참여 중이에요. 닉네임을 바꾸려면 먼저 방에서 나가 주세요.", vm.error)
        vm.resetRoomState()
        // The code is given in lowercase with spaces around it. The same token and a count still
        // at 2 show that it matched and that the earlier session was reused.
        vm.joinRoom(" ${code.lowercase()} ", "B")
        vm.awaitConnected()
        assertEquals(listOf(token, 2), listOf(vm.joined!!.sessionToken, vm.joined!!.memberCount))
    }

    @Test fun resumeOrDiscardTheSavedRoomOnTheNextStart() {
        val code = room()
        val first = MapViewModel(app)
        first.joinRoom(code, "A")
        first.awaitConnected()
        Peer(code, "B")
        val next = MapViewModel(app)
        await { next.roomResumeCandidate.value != null }
        val candidate = next.roomResumeCandidate.value!!
        // The count is 1 because only B counts; A, the saved member itself, is not one of its own
        // other members.
        assertEquals(listOf(code, "A", 1), listOf(candidate.room.roomCode, candidate.room.nickname, candidate.activeOtherMembers))
        next.resumeSavedRoom()
        next.awaitConnected()
        // The count is two, not three, because the resumed session is A again.
        assertEquals(2, next.joined!!.memberCount)
        val third = MapViewModel(app)
        await { third.roomResumeCandidate.value != null }
        val session = third.savedRoomSession.value!!
        // Discarding clears the candidate, the in-memory session and the stored one, and the
        // server then refuses the old session as expired.
        third.discardSavedRoom()
        await { third.roomState.value == RoomUiState.Idle }
        assertEquals(listOf(null, null, null), listOf(third.roomResumeCandidate.value, third.savedRoomSession.value, RoomSessionStore(app).read()))
        assertEquals("SESSION_EXPIRED", expired(session))
    }

    @Test fun liveMembersAndReconnectAfterTheSocketDrops() {
        val code = room()
        val vm = MapViewModel(app)
        vm.joinRoom(code, "A")
        vm.awaitConnected()
        Peer(code, "B").socket.publishPosition(37.62, 127.02, 3f)
        val seesB = { vm.participants.value.any { it.nickname == "B" && it.latitude == 37.62 } }
        await { vm.joined!!.memberCount == 2 && seesB() }
        // Reflection reaches private fields by name to cancel the live socket, so renaming
        // roomSocketClient or webSocket breaks this test.
        val client = MapViewModel::class.java.getDeclaredField("roomSocketClient").apply { isAccessible = true }.get(vm)
        (RoomSocketClient::class.java.getDeclaredField("webSocket").apply { isAccessible = true }.get(client) as WebSocket).cancel()
        await { vm.joined!!.connectionState == DISCONNECTED }
        Thread.sleep(100) // lets the dropped socket post its reconnect job
        val looper = shadowOf(Looper.getMainLooper())
        // After the drop, 900 ms of looper time does not bring a reconnect but one more second
        // does, so the retry delay lies between those marks.
        looper.idleFor(Duration.ofMillis(900))
        assertEquals(DISCONNECTED, vm.joined!!.connectionState)
        looper.idleFor(Duration.ofSeconds(1))
        assertNotEquals(DISCONNECTED, vm.joined!!.connectionState)
        vm.awaitConnected()
        await(seesB)
        vm.onAppBackgrounded()
        vm.onAppForegrounded()
        // A background and foreground cycle sets CONNECTING at once, before the socket connects
        // again.
        assertEquals(CONNECTING, vm.joined!!.connectionState)
        vm.awaitConnected()
    }

    @Test fun sharedRouteActiveOverriddenAndFailed() {
        // The first request gets a GPX and the second gets a 404, in the same order as the a.gpx
        // and b.gpx joins below.
        val files = mockServer(MockResponse().setBody(gpx("공유 코스")), MockResponse().setResponseCode(404))
        val vm = MapViewModel(app)
        val routeName = { (vm.routeUiState.value as? RouteUiState.Ready)?.storedRoute?.route?.name }
        vm.joinRoom(room(files.url("/a.gpx").toString()), "A")
        await { vm.sharedRouteState.value == SharedRouteState.Active }
        assertEquals("공유 코스", routeName())
        val mine = File(app.cacheDir, "mine.gpx").apply { writeText(gpx("내 코스")) }
        vm.importGpx(Uri.fromFile(mine), overridingSharedRoute = true)
        await { vm.sharedRouteState.value == SharedRouteState.Overridden }
        assertEquals("내 코스", routeName())
        vm.leaveRoom()
        await { vm.roomState.value == RoomUiState.Idle }
        vm.joinRoom(room(files.url("/b.gpx").toString()), "A")
        await { vm.sharedRouteState.value == SharedRouteState.Failed }
        assertEquals(RouteUiState.Error("공유 GPX를 열지 못했어요. 파일 형식과 링크를 확인해 주세요."), vm.routeUiState.value)
    }

    @Test fun locationSharingReachesTheOtherMemberUntilStopped() {
        val code = room()
        val vm = MapViewModel(app)
        vm.joinRoom(code, "A")
        vm.awaitConnected()
        val b = Peer(code, "B")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(GPS_PROVIDER, true)
        vm.startLocationSharing()
        val intent = shadowOf(app).nextStartedService
        assertEquals(LocationShareService::class.java.name, intent.component!!.className)
        // Robolectric only records started services, so the test builds LocationShareService from
        // the recorded intent and feeds it simulated GPS fixes 20 s apart.
        val service = Robolectric.buildService(LocationShareService::class.java, intent).create().startCommand(0, 1)
        listOf(37.63, 37.64).forEachIndexed { i, lat ->
            locations.simulateLocation(Location(GPS_PROVIDER).apply { latitude = lat; elapsedRealtimeNanos = i * 20_000_000_000 })
            await { b.participants.any { it.nickname == "A" && it.latitude == lat } }
        }
        // Stop records queued so far are drained, so the next check sees only the stop from
        // stopLocationSharing.
        generateSequence { shadowOf(app).nextStoppedService }.count()
        vm.stopLocationSharing()
        assertFalse(vm.isLocationSharing.value)
        assertEquals(LocationShareService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        service.destroy()
    }

    @Test fun leaveAndAFailedLeaveThatKeepsTheSession() {
        val vm = MapViewModel(app)
        vm.createRoom("A", "", 24)
        vm.awaitConnected()
        assertEquals(SharedRouteState.None, vm.sharedRouteState.value)
        val session = vm.savedRoomSession.value!!
        vm.leaveRoom()
        await { vm.roomState.value == RoomUiState.Idle }
        assertNull(vm.savedRoomSession.value)
        assertEquals("SESSION_EXPIRED", expired(session))
        vm.createRoom("A", "", 24)
        vm.awaitConnected()
        // With the server stopped, leaving fails, and the test checks that the error is shown, the
        // saved session is kept and the participant list is emptied.
        stopServer()
        vm.leaveRoom()
        await { vm.roomState.value is RoomUiState.Error }
        assertEquals("방에서 나가지 못했어요. 네트워크를 확인하고 다시 시도해 주세요", vm.error)
        assertNotNull(vm.savedRoomSession.value)
        assertEquals(emptyList<RoomParticipant>(), vm.participants.value)
        val offlineStart = MapViewModel(app) // the next start, with the server still down
        // This gives the new view model's start-up work time to run against the stopped server and
        // post to the main looper before the check.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(offlineStart.savedRoomSession.value)
        vm.resetRoomState()
        assertEquals(RoomUiState.Idle, vm.roomState.value)
    }
}
