/*
 * Maps four Tine constants to float factors, with ROSE at 1.
 */
package com.soltazo.hushwork.game

import com.soltazo.hushwork.core.Tine

/**
 * A lookup for any Tine not listed here returns null.
 */
val TINE_RATE = mapOf(
    Tine.ROSE to 1f,
    Tine.SAFFRON to 1.26f,
    Tine.VERDIGRIS to 1.5f,
    Tine.INDIGO to 0.84f,
)
