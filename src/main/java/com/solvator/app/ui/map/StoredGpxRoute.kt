/*
 * Pairs a parsed GpxRoute with the File it is stored in.
 */
package com.solvator.app.ui.map

import java.io.File

data class StoredGpxRoute(
    val route: GpxRoute,
    val file: File
)
