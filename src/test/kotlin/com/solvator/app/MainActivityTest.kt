/*
 * Checks that a fresh launch shows the bundled route with its length and the location-permission
 * prompt.
 */
package com.solvator.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import com.solvator.app.route.forgetOldApplication
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This runs before the compose rule below creates the activity, because Kotlin runs
     * initializers and init blocks in declaration order.
     */
    init { forgetOldApplication() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheBundledRouteAndAsksForLocation() {
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("북한산 백운대 코스").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("km", substring = true).assertIsDisplayed()
        compose.onNodeWithText("위치 권한이 필요해요").assertIsDisplayed()
    }
}
