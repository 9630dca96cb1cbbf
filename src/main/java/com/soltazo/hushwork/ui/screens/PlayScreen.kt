/*
 * Turns game values into display text: each strike reason into a phrase, each puzzle kind (or no
 * kind) into a crew tip, and a millisecond count into m:ss, all as pure functions with no shared
 * state.
 */
package com.soltazo.hushwork.ui.screens

import kotlin.ranges.coerceAtLeast

/** Why a strike happened, in plain words. */
fun whyText(w: com.soltazo.hushwork.core.Why): String = when (w) {
    // The when is used as a value and has no else branch, so adding a constant to the reason enum
    // stops compilation until it gets its phrase here.
    com.soltazo.hushwork.core.Why.WRONG_THREAD -> "cut the wrong wire"
    com.soltazo.hushwork.core.Why.KEY_TURNED -> "spun a dial that wanted a tap"
    com.soltazo.hushwork.core.Why.KEY_NOT_WOUND -> "tapped a dial that wanted spinning"
    com.soltazo.hushwork.core.Why.KEY_COUNT -> "let go of the dial on the wrong click"
    com.soltazo.hushwork.core.Why.WRONG_PIN -> "pressed a key out of order"
    com.soltazo.hushwork.core.Why.WRONG_TINE -> "pressed the wrong button"
    com.soltazo.hushwork.core.Why.WRONG_WORD -> "pulled the handle on the wrong word"
    com.soltazo.hushwork.core.Why.WALL -> "flew the drone into a laser"
    com.soltazo.hushwork.core.Why.WRONG_DAY -> "tuned to the wrong channel"
    com.soltazo.hushwork.core.Why.SPRING -> "let the camera wake up"
    com.soltazo.hushwork.core.Why.CUCKOO_WRONG -> "picked up the wrong line"
    com.soltazo.hushwork.core.Why.CUCKOO_LATE -> "let the phone ring out"
}

/** A short tip for the given puzzle kind, or a general one when there is none. */
fun tipFor(k: com.soltazo.hushwork.core.Kind?): String = when (k) {
    // A null kind gets the general tip, and the kind enum must stay fully covered, as for the
    // strike reasons above.
    null -> "Split the crew: one reads the casing, one reads the lock."
    com.soltazo.hushwork.core.Kind.WIRES -> "Count the wires first, then read only that section, top line down."
    com.soltazo.hushwork.core.Kind.DIAL -> "Decide tap or spin before touching it. Count the clicks out loud."
    com.soltazo.hushwork.core.Kind.KEYPAD -> "Give each symbol a nickname, agree on them, then press."
    com.soltazo.hushwork.core.Kind.SIMON -> "After an alarm the code column changes. Tell the crew to move over a column."
    com.soltazo.hushwork.core.Kind.TUMBLERS -> "Read one tumbler's six letters at a time and let the crew cross words out."
    com.soltazo.hushwork.core.Kind.MYTHIC -> "Find the plan by a sensor first. Then one square at a time, and wait for the next call."
    com.soltazo.hushwork.core.Kind.KILLFEED -> "Watch the lamp: a long blink stays lit."
    com.soltazo.hushwork.core.Kind.GEOFIX -> "Check the jammer whenever you pass it. A short hold buys a long time."
    com.soltazo.hushwork.core.Kind.CUCKOO -> "When the phone rings, say the card first; the crew needs the casing to answer."
}

/** m:ss from milliseconds (rounded up to the second). */
fun fmt(ms: Long): String {
    // Adding 999 before dividing rounds up: 1 ms gives 1 s and shows "0:01", 61000 ms gives 61 s
    // and "1:01". Negative input, such as -5000 giving -4, is clamped to 0 and shows "0:00".
    val s = ((ms + 999) / 1000).coerceAtLeast(0)
    // Minutes never roll over into hours: 3661 s shows "61:01".
    return "%d:%02d".format(s / 60, s % 60)
}
