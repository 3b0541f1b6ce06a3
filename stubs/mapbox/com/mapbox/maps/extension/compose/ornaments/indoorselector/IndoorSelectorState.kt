// Stand-in for the Mapbox Maps SDK (not served by any registry here), written for this project.
package com.mapbox.maps.extension.compose.ornaments.indoorselector

/** State of the indoor floor selector; the stand-in map has no indoor data, so it holds nothing. */
class IndoorSelectorState
