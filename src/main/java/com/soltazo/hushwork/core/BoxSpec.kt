package com.soltazo.hushwork.core

/** The shape of a box: which mechanisms it holds and the rules of the shift built from it. */
data class BoxSpec(
    val kinds: List<Kind>,
    val seconds: Int,
    val mainspring: Boolean = false,
    val cuckoo: Boolean = false,
    val maxStrikes: Int = 3,
    val timed: Boolean = true,
    val ordered: Boolean = false,
)
