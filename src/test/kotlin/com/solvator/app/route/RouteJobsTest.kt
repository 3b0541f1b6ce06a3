/*
 * Robolectric Compose tests of MainActivity on a 400 by 2000 dp screen, driven the way a user
 * would through the Kit helpers. They cover location permission and provider states, restoring or
 * dropping the last route on start, importing GPX files and returning to the bundled route. They
 * also cover route guidance from simulated fixes, offline map download with one cancelled and one
 * full run, and the Mapbox indoor selector state across composition. forgetOldApplication runs
 * before the rule launches the activity.
 */
package com.solvator.app.route

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.viewModelScope
import com.mapbox.maps.extension.compose.ornaments.indoorselector.IndoorSelectorState
import com.mapbox.maps.extension.compose.ornaments.indoorselector.rememberIndoorSelectorState
import com.solvator.app.MainActivity
import com.solvator.app.ui.map.OfflineMapUiState.Downloading
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Name of the route shown when no imported route is loaded.
 */
private const val BUNDLED = "북한산 백운대 코스"
private const val ROUTE_ERROR = "GPX를 불러오지 못했어요."

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class RouteJobsTest {
    init { forgetOldApplication() }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private val locations get() = shadowOf(app.activity.getSystemService(LocationManager::class.java))

    /**
     * Clicking the button makes the activity request permissions, which Robolectric records as an
     * activity started for a result. The reply is the result intent carrying the names and results
     * extras, with 0 meaning granted and -1 denied.
     */
    private fun answerPermission(granted: Boolean) {
        app.click("위치 권한 허용")
        val shadow = shadowOf(app.activity)
        val names = shadow.lastRequestedPermission.requestedPermissions
        assertEquals(ACCESS_FINE_LOCATION, names[0])
        // Granted in the shadow application before the result is delivered, so the app's own
        // permission check agrees with the answer.
        if (granted) shadowOf(app.activity.application).grantPermissions(*names)
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (granted) 0 else -1 })
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, RESULT_OK, answer)
    }

    @Test
    fun locationPermissionAndState() {
        app.see("위치 권한이 필요해요")
        // Location is switched off before permission is granted, so the screen after the grant is
        // the location-off state.
        locations.setLocationEnabled(false)
        answerPermission(false)
        app.see("위치 권한이 필요해요")
        answerPermission(true)
        app.see("위치가 꺼져 있어요")
        locations.setLocationEnabled(true)
        // Only the network provider is on, so the next fix must come from it.
        locations.setProviderEnabled(GPS_PROVIDER, false)
        locations.setProviderEnabled(NETWORK_PROVIDER, true)
        app.click("위치 다시 확인")
        app.see("위치 찾는 중…")
        // A network fix with 30 m accuracy ends the searching state.
        locations.simulateLocation(Location(NETWORK_PROVIDER).apply { accuracy = 30f })
        app.see("위치 정확도 ±30 m")
        locations.setProviderEnabled(GPS_PROVIDER, true)
        // A last known GPS fix of 7.9 m is read on the next start and shown as ±7, so the figure
        // is truncated, not rounded.
        locations.setLastKnownLocation(GPS_PROVIDER, Location(GPS_PROVIDER).apply { accuracy = 7.9f })
        app.restart()
        app.see("위치 정확도 ±7 m")
        app.fix(37.6, 126.9, 12f)
        app.see("위치 정확도 ±12 m")
    }

    @Test
    fun routeOnStart() {
        app.see(BUNDLED)
        app.pick(gpx("Start A", 35.1, 129.0, 35.11, 129.01))
        app.see("Start A")
        app.restart()
        app.see("Start A")
        // single also asserts there is exactly one imported file. Overwriting it with invalid text
        // makes the next start fall back to the bundled route and drop the saved file name.
        File(app.activity.filesDir, "gpx").listFiles { f -> f.name.startsWith("imported-") }!!.single().writeText("x")
        app.restart()
        app.see(BUNDLED)
        assertFalse(app.activity.getSharedPreferences("followme_route", 0).contains("last_route_filename"))
    }

    @Test
    fun importGpxFile() {
        app.see(BUNDLED)
        app.pick(gpx("Import A", 35.2, 129.0, 35.21, 129.01))
        app.see("Import A")
        // From 35.2,129.0 to 35.21,129.01 is about 1,112 m north and 908 m east, about 1,436 m in
        // all, shown as 1.4 km.
        app.see("1.4 km")
        app.pick("not a gpx file")
        app.see(ROUTE_ERROR)
        app.pick(gpx("One point", 35.2, 129.0))
        app.see(ROUTE_ERROR)
        // Neither failed import replaced the saved route, so the earlier good one comes back after
        // restart.
        app.restart()
        app.see("Import A")
    }

    @Test
    fun backToTheBundledRoute() {
        app.pick(gpx("Other", 35.3, 129.0, 35.31, 129.01))
        app.see("Other")
        app.click("기본 경로")
        app.see(BUNDLED)
        app.see("3.9 km")
    }

    @Test
    fun routeGuidance() {
        app.see(BUNDLED)
        // Permissions are granted directly, so the click needs no system dialog.
        shadowOf(app.activity.application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        app.click("위치 권한 허용")
        app.fix(37.6425, 126.9546)
        listOf("경로 위", "진행률 20%", "남은 거리 3.1 km", "547 m 앞 좌회전").forEach(app::see)
        // There is no time estimate yet after a single fix.
        app.onAllNodesWithText("예상 남은 시간", substring = true).assertCountEquals(0)
        // A fix 120 seconds later and further along is enough for an estimate.
        app.fix(37.6447, 126.9577, sec = 120)
        app.see("예상 남은 시간 15분")
        app.fix(37.6443, 126.9540)
        app.fix(37.6446, 126.9542)
        // Two fixes on, the route is still on; the next fix turns it off route, and after that it
        // takes three more fixes to show on route again.
        app.onNodeWithText("경로 위").assertExists()
        app.fix(37.6449, 126.9544)
        app.see("경로 이탈")
        app.fix(37.64525, 126.95845)
        app.fix(37.6474, 126.9596)
        app.onNodeWithText("경로 이탈").assertExists()
        app.fix(37.649, 126.9601)
        listOf("경로 위", "진행률 43%", "730 m 앞 우회전").forEach(app::see)
        // An 80 m accuracy fix switches to the low accuracy status.
        app.fix(37.6498, 126.9603, 80f)
        app.see("GPS 정확도 낮음")
    }

    @Test
    fun offlineMap() {
        val file = gpx("Offline", 63.411, -150.213, 63.437, -150.187)
        app.pick(file)
        app.see("오프라인 지도 없음")
        val states = mutableListOf<Any>()
        var cancelInTilePhase = true
        app.vm.run {
            // Unconfined runs the collector inside the emitting call. That way the cancel happens
            // during the first Downloading state with more than one required resource.
            viewModelScope.launch(Dispatchers.Unconfined) {
                offlineMapUiState.collect {
                    states += it
                    if (cancelInTilePhase && it is Downloading && it.requiredResourceCount > 1) {
                        cancelInTilePhase = false
                        cancelOfflineMapDownload()
                    }
                }
            }
        }
        app.click("지도 저장")
        app.see("오프라인 지도 없음")
        // Proves the cancel actually fired before the download could finish.
        assertFalse(cancelInTilePhase)
        app.pick(file)
        app.see("오프라인 지도 없음")
        // Drops the states from the cancelled attempt, so progress below covers only the full run.
        states.clear()
        app.click("지도 저장")
        app.see("오프라인 지도 저장됨")
        val progress = states.filterIsInstance<Downloading>().map { it.completedResourceCount to it.requiredResourceCount }
        val (done, required) = progress.last()
        // Progress opens with 0 of 0 and then 1 of 1, later grows past one required resource, and
        // ends with all done, with more than three Downloading states in all.
        assertEquals(listOf(0L to 0L, 1L to 1L), progress.take(2))
        assertTrue(required > 1 && done == required && progress.size > 3)
        app.pick(file)
        // Picking the same route again finds the saved region.
        app.see("오프라인 지도 저장됨")
    }

    @Test
    fun indoorSelectorStateIsRemembered() {
        val seen = mutableListOf<IndoorSelectorState>()
        // Text reads recompose, so incrementing it recomposes the block without leaving
        // composition.
        var recompose by mutableIntStateOf(0)
        var shown by mutableStateOf(true)
        app.activity.setContent {
            if (shown) {
                val state = rememberIndoorSelectorState()
                Text("$recompose")
                SideEffect { seen += state }
            }
        }
        app.waitForIdle()
        recompose++
        app.waitForIdle()
        shown = false
        app.waitForIdle()
        shown = true
        app.waitForIdle()
        // SideEffect ran for the first composition, the recomposition and the re-entry, but not
        // while the block was hidden. remember keeps the state across recomposition, but a new one
        // is made after the block leaves composition.
        assertEquals(3, seen.size)
        assertSame(seen[0], seen[1])
        assertNotSame(seen[1], seen[2])
    }
}
