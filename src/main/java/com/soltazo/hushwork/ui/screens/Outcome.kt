package com.soltazo.hushwork.ui.screens

/** Result of a play: whether it was won, spare milliseconds, strikes and mechanism count. */
data class Outcome(val won: Boolean, val spareMs: Long, val strikes: Int, val mechanisms: Int)
