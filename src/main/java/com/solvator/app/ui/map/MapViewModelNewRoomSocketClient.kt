package com.solvator.app.ui.map

/**
 * Bound reference; the nullable Int is passed to the model unchanged.
 */
fun roomSocketConnectedCallback(model: MapViewModel): (Int?) -> Unit = model::onRoomSocketConnected

fun roomSocketDisconnectedCallback(model: MapViewModel): () -> Unit = model::onRoomSocketDisconnected
