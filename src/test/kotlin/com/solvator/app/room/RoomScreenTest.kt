package com.solvator.app.room

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.solvator.app.MainActivity
import com.solvator.app.route.forgetOldApplication
import com.solvator.app.ui.map.MapViewModel
import com.solvator.app.ui.map.RoomSessionStore
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test

class RoomScreenTest : RoomServerTest() {
    init { forgetOldApplication() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(compose.activity)[MapViewModel::class.java]

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun scrollClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    @Test fun serverAddressIsCheckedSavedAndLockedWhileInARoom() {
        scrollClick("서버 설정")
        type("서버 URL", "ftp://x")
        click("저장")
        waitFor("http:// 또는 https:// 주소를 입력해 주세요")
        type("서버 URL", "$url/")
        click("연결 확인")
        waitFor("연결됐어요")
        click("저장")
        compose.waitUntil(10_000) { !shown("서버 주소") }
        assertEquals(url, vm.serverEndpoint.value)
        vm.joinRoom(room(), "A")
        waitFor("연결됨")
        scrollClick("서버 설정")
        click("저장")
        waitFor("공유방에서 나간 뒤 서버 주소를 바꿔 주세요")
    }

    @Test fun createRoomFromTheDialogShowsItsCodeOnce() {
        vm.updateServerEndpoint(url)
        val files = mockServer(MockResponse().setBody(gpx("공유 코스")))
        scrollClick("방 만들기")
        type("닉네임", "A")
        type("공개 GPX 링크", "ftp://x")
        click("방 만들기")
        waitFor("GPX 파일을 직접 열 수 있는 http 또는 https 링크를 확인해 주세요")
        type("공개 GPX 링크", files.url("/c.gpx").toString())
        click("방 만들기")
        waitFor("확인")
        val code = vm.roomCodeToShare.value!!
        compose.onNodeWithText(code).assertExists()
        click("확인")
        waitFor("공유방 경로 사용 중")
        assertEquals(listOf(false, true, true), listOf("확인", "방 코드 $code", "공유 코스").map(::shown))
        assertNull(vm.roomCodeToShare.value)
        assertFalse(RoomSessionStore(app).shouldShowRoomCode(code))
    }
}
