/*
 * Cleanup for a Compose DisposableEffect, run when it leaves composition or its keys change,
 * acting on the given controller and graph.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.soltazo.hushwork.AppGraph
import com.soltazo.hushwork.game.BoxController

private class PlayDisposable(
    private val controller: BoxController, private val graph: AppGraph,
) : DisposableEffectResult {
    /** Lets go of the controller and sets the sound duck level to 1. */
    override fun dispose() { controller.letGo(); graph.sound.duck(1f) }
}
