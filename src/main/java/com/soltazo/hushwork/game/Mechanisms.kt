/*
 * Maps each Kind to a display name and a Roman-numeral tag, and provides two easing curves. It
 * also turns Compose pointer input into down, move and up callbacks that follow the first pointer
 * and tell a drag from a tap.
 */
package com.soltazo.hushwork.game

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.soltazo.hushwork.core.Kind

private const val STEP_RAD = 0.6981317f

fun kindName(k: Kind) = when (k) {
    Kind.THREADS -> "Alarm Wires"
    Kind.KEY -> "Combination Dial"
    Kind.BARREL -> "Symbol Keypad"
    Kind.MAINSPRING -> "Camera Jammer"
    Kind.WHEELS -> "Password Tumblers"
    Kind.COMB -> "Sequence Panel"
    Kind.MAZE -> "Laser Grid"
    Kind.CUCKOO -> "Desk Phone"
    Kind.KNOCK -> "Wiretap"
}

/**
 * MAINSPRING and CUCKOO fall to the else branch and get an empty string.
 */
fun kindNumeral(k: Kind) = when (k) {
    Kind.THREADS -> "I"
    Kind.KEY -> "II"
    Kind.BARREL -> "III"
    Kind.COMB -> "IV"
    Kind.WHEELS -> "V"
    Kind.MAZE -> "VI"
    Kind.KNOCK -> "VII"
    else -> ""
}

/**
 * Cubic ease-out, for example t = 0.5 gives 1 - 0.125 = 0.875.
 */
private fun ease(t: Float): Float = 1f - (1f - t) * (1f - t) * (1f - t)

// Ease-out curve that overshoots slightly before settling at 1.
private fun back(t: Float): Float {
    val c = 1.7f
    val x = t - 1f
    // At t = 0, x = -1 gives -2.7 + 1 + 1.7 = 0, and at t = 1 it gives 1.
    return (1 + c) * x * x * x + 1f + c * x * x
}

private suspend fun PointerInputScope.gesture(
    down: (Offset) -> Unit,
    move: (Offset, Offset) -> Unit,   // from -> to, called as the finger moves
    up: (Offset, Boolean) -> Unit)
{
    awaitEachGesture {
        // Accepting an already-consumed down still starts the gesture.
        val d = awaitFirstDown(requireUnconsumed = false)
        down(d.position)
        var last = d.position
        var moved = 0f
        while (true) {
            val ev = awaitPointerEvent()
            // Follow only the pointer that started the gesture; stop silently if it is gone.
            val c = ev.changes.firstOrNull { it.id == d.id } ?: break
            if (!c.pressed) {
                // The flag is true only when the path exceeded touch slop.
                up(c.position, moved > viewConfiguration.touchSlop)
                break
            }
            val p = c.position
            // Total path length, not net displacement, so a wiggle that returns to its start still
            // counts as movement.
            moved += (p - last).getDistance()
            move(last, p)
            c.consume()
            last = p
        }
    }
}
