/*
 * Root composable that shows MapScreen with a MapViewModel, taken from viewModel() unless a caller
 * passes one.
 */
package com.solvator.app.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solvator.app.ui.map.MapScreen
import com.solvator.app.ui.map.MapViewModel

@Composable
fun FollowMeApp(viewModel: MapViewModel = viewModel()) = MapScreen(viewModel)
