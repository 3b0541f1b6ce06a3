/*
 * Lists exactly two directions, LEFT and RIGHT, carried by DirectionChange.
 */
package com.solvator.app.ui.map

enum class Direction { LEFT, RIGHT }
