/*
 * Helpers shared by the route and room UI tests. GPX text and GpxRoute values are built from flat
 * latitude, longitude lists. serve makes GPX_URI readable through the shadow content resolver,
 * which pick relies on to answer the document picker. The App extensions wait for text, click,
 * reach the MapViewModel, recreate the activity with a fresh view model, and inject GPS fixes
 * after advancing the main looper clock.
 */
package com.solvator.app.route

import android.app.Activity.RESULT_OK
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.solvator.app.MainActivity
import com.solvator.app.ui.map.GpxPoint
import com.solvator.app.ui.map.GpxRoute
import com.solvator.app.ui.map.MapViewModel
import java.time.Duration
import org.robolectric.Shadows.shadowOf

typealias App = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

val GPX_URI: Uri = Uri.parse("content://route.test/file.gpx")

/**
 * p holds latitude, longitude pairs, so gpx("A", 1.0, 2.0, 1.01, 2.01) yields two trkpt elements.
 * An odd count leaves a one-element last chunk, and it[1] throws.
 */
fun gpx(name: String, vararg p: Double) = "<gpx><trk><name>$name</name><trkseg>" +
    p.toList().chunked(2).joinToString("") { "<trkpt lat=\"${it[0]}\" lon=\"${it[1]}\"/>" } + "</trkseg></trk></gpx>"

/**
 * Same pairing as gpx, named r. A single pair is rejected by GpxRoute with
 * IllegalArgumentException.
 */
fun route(vararg p: Double) = GpxRoute("r", p.toList().chunked(2).map { GpxPoint(it[0], it[1]) })

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Opening GPX_URI through the app's content resolver then reads content.
 */
fun serve(content: String) = shadowOf(ApplicationProvider.getApplicationContext<Application>().contentResolver)
    .registerInputStreamSupplier(GPX_URI) { content.byteInputStream() }

/** Robolectric makes an Application per test; lifecycle's AndroidViewModelFactory keeps the first in a static. */
fun forgetOldApplication() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
    .run { isAccessible = true; set(null, null) }

fun App.see(text: String) = waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun App.click(text: String) = onNodeWithText(text).performClick()

/**
 * Looks the class up in the activity's ViewModelStore, returning the instance already stored
 * there, if any.
 */
val App.vm get() = ViewModelProvider(activity)[MapViewModel::class.java]

/** Answers the document picker that "GPX 가져오기" opens with [content]. */
fun App.pick(content: String) {
    click("GPX 가져오기")
    serve(content)
    val shadow = shadowOf(activity)
    // Order matters: the click launches the picker, serve registers the content, and the result is
    // matched to the intent that was launched.
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, RESULT_OK, Intent().setData(GPX_URI))
}

/** The next start: a new view model; the app's files and settings stay. */
fun App.restart() = activityRule.scenario.run {
    // recreate alone keeps the view model across the recreation, so clearing the store first
    // forces a new one.
    onActivity { it.viewModelStore.clear() }
    recreate()
}

/** A GPS fix [sec] seconds after the previous one. */
fun App.fix(lat: Double, lon: Double, acc: Float = 5f, sec: Long = 5) {
    // Advancing the clock first gives each fix a later elapsedRealtimeNanos, which is read right
    // after.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))
    shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = acc
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        },
    )
    // Runs the location callbacks posted to the main looper.
    idle()
}
