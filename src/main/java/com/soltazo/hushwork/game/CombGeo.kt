/*
 * Holds a list of x positions and one shared gap, y and r as floats.
 */
package com.soltazo.hushwork.game

internal class CombGeo(
    val xs: List<Float>,
    val gap: Float,
    val y: Float,
    val r: Float,
)
