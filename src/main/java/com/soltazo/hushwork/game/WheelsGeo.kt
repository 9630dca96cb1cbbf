/*
 * Turns a touch point into a drum index, the lever, or none.
 */
package com.soltazo.hushwork.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class WheelsGeo(val drums: List<Rect>, val lever: Rect) {
    /** Index of the drum hit, 5 for the lever, or -1. */
    fun hit(p: Offset): Int {
        for (i in drums.indices) {
            val d = drums[i]
            // Hit area is padded around each drum.
            if (p.x in (d.left - 6f)..(d.right + 6f) && p.y in (d.top - 30f)..(d.bottom + 30f)) return i
        }
        // A point that misses every drum counts as the lever if it lies right of the lever's left
        // edge minus 10, at any height.
        return if (p.x >= lever.left - 10) 5 else -1   // lever is "drum" 5
    }
}
