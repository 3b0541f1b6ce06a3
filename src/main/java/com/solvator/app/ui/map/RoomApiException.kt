/*
 * Exception that carries a separate code string alongside its message.
 */
package com.solvator.app.ui.map

class RoomApiException(
    val code: String,
    override val message: String,
) : Exception(message)
