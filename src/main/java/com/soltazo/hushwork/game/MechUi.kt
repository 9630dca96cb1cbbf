/*
 * Holds the mechanisms' on-screen state as plain mutable fields; quarterAt, wheel and pinAt start
 * at -1 rather than zero.
 */
package com.soltazo.hushwork.game

import androidx.compose.ui.geometry.Offset

/** Mutable presentation state for the mechanisms on screen. */
class MechUi {
    val trail = ArrayList<Pair<Offset, Long>>()
    val cutAt = HashMap<Int, Long>()
    var acc = 0f
    var angle = 0f
    var cut = false
    var dy = 0f
    var twist = 0f
    var quarterAt = -1L
    var wheel = -1
    var start = Offset.Zero
    var pinAt = -1L
}
