/*
 * Starts the app: on creation the activity enables edge-to-edge display and sets FollowMeApp as
 * its Compose content.
 */
package com.solvator.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.solvator.app.ui.FollowMeApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { FollowMeApp() }
    }
}
