/*
 * Status values; LOW_ACCURACY is reported without changing the tracker's stored status.
 */
package com.solvator.app.ui.map

enum class RouteGuidanceStatus {
    ON_ROUTE,
    OFF_ROUTE,
    LOW_ACCURACY,
}
