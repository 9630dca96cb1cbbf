package com.soltazo.hushwork.core

/**
 * Defines four fixed word values that keyRule reads with bow and finish.
 */
enum class Word { WIND, HOLD, TURN, REST }
