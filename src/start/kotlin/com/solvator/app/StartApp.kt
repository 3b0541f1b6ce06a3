/*
 * Runs the real MainActivity under Robolectric, with native graphics on a 411×891 dp screen,
 * against a RoomServer running in the same process. It waits until a distance in km appears before
 * reading the screen. Texts come from the unmerged semantics tree, and the screenshot is drawn
 * from the activity's decor view.
 */
package com.solvator.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solvator.app.roomserver.RoomServer
import com.solvator.app.ui.map.ServerEndpointStore
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (see README.md): the room server stand-in on 127.0.0.1, the app's server setting
 * pointed at it, then the app launched as a phone would, from its launcher intent. Prints the
 * texts of the first screen and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    /**
     * The rule is empty because ActivityScenario starts the activity; it is used only to wait on
     * and read the composed UI.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = RoomServer()
        val serverUrl = server.start()
        println("FollowMe room server stand-in: $serverUrl")
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The address is saved before launch, so the app has it from its first screen.
        ServerEndpointStore(context, serverUrl).save(serverUrl)
        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, and requireNotNull
        // fails the run if the package has no launcher activity.
        val launch = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            compose.waitUntil(20_000) { texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).any { it.contains("km") } }
            println("First screen:")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/start-screen.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${file.absolutePath}")
            }
        }
        server.close()
    }

    /**
     * Walks the tree depth first: a node's own Text entries, then its editable text if it has any,
     * then all of its descendants.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let(::listOfNotNull) +
            node.children.flatMap(::texts)
}
