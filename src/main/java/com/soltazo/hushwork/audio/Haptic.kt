package com.soltazo.hushwork.audio

/** Kinds of haptic feedback. */
enum class Haptic { TICK, TAP, CLICK, HUSH, STRIKE, BIG }
