/*
 * Maps a cell index to its square on the tray, six cells per row.
 */
package com.soltazo.hushwork.game

import androidx.compose.ui.geometry.Rect

/** Tray split into a grid of square cells, six per row, each [s] wide. */
internal class MazeGeo(val tray: Rect, val s: Float) {
    fun cell(c: Int): Rect {
        val col = c % 6
        // Index 8 gives column 2, row 1.
        val row = c / 6
        return Rect(tray.left + col * s, tray.top + row * s, tray.left + (col + 1) * s, tray.top + (row + 1) * s)
    }
}
