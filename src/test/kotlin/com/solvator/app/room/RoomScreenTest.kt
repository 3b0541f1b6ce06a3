/*
 * Compose tests of MainActivity against the loopback room server from RoomServerTest. One drives
 * the server settings dialog through a rejected address, a connection check, saving, and the lock
 * that applies while a room is joined. The other creates a room whose route comes from a GPX link
 * on a MockWebServer, and checks that the room code dialog shows once.
 */
package com.solvator.app.room

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.solvator.app.MainActivity
import com.solvator.app.route.click
import com.solvator.app.route.forgetOldApplication
import com.solvator.app.route.see
import com.solvator.app.route.vm
import com.solvator.app.ui.map.RoomSessionStore
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test

class RoomScreenTest : RoomServerTest() {
    /**
     * Must run before the rule below starts the activity, hence in init.
     */
    init { forgetOldApplication() }

    /**
     * Inside this class it shadows the top-level app from RoomKit; here it is the compose rule.
     */
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Checks immediately, unlike see, which waits up to 10 seconds.
     */
    private fun shown(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun scrollClick(text: String) = app.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, text: String) = app.onNodeWithText(label).performTextReplacement(text)

    @Test fun serverAddressIsCheckedSavedAndLockedWhileInARoom() {
        scrollClick("서버 설정")
        type("서버 URL", "ftp://x")
        app.click("저장")
        app.see("http:// 또는 https:// 주소를 입력해 주세요")
        type("서버 URL", "$url/")
        app.click("연결 확인")
        app.see("연결됐어요")
        app.click("저장")
        app.waitUntil(10_000) { !shown("서버 주소") }
        // The trailing slash typed above is gone from the stored endpoint.
        assertEquals(url, app.vm.serverEndpoint.value)
        // Joins through the view model directly, skipping the join dialog.
        app.vm.joinRoom(room(), "A")
        app.see("연결됨")
        scrollClick("서버 설정")
        app.click("저장")
        // Saving is refused while the app is in a room.
        app.see("공유방에서 나간 뒤 서버 주소를 바꿔 주세요")
    }

    @Test fun createRoomFromTheDialogShowsItsCodeOnce() {
        app.vm.updateServerEndpoint(url)
        // MockWebServer serves queued responses regardless of path, so the /c.gpx path used below
        // is arbitrary.
        val files = mockServer(MockResponse().setBody(gpx("공유 코스")))
        scrollClick("방 만들기")
        type("닉네임", "A")
        type("공개 GPX 링크", "ftp://x")
        app.click("방 만들기")
        app.see("GPX 파일을 직접 열 수 있는 http 또는 https 링크를 확인해 주세요")
        type("공개 GPX 링크", files.url("/c.gpx").toString())
        app.click("방 만들기")
        app.see("확인")
        // Holds the new code until the dialog is confirmed, and is null afterwards, as checked
        // below.
        val code = app.vm.roomCodeToShare.value!!
        app.onNodeWithText(code).assertExists()
        app.click("확인")
        app.see("공유방 경로 사용 중")
        assertEquals(listOf(false, true, true), listOf("확인", "방 코드 $code", "공유 코스").map(::shown))
        assertNull(app.vm.roomCodeToShare.value)
        // Confirming records the code as shown in RoomSessionStore, so it will not be offered
        // again.
        assertFalse(RoomSessionStore(app.activity).shouldShowRoomCode(code))
    }
}
