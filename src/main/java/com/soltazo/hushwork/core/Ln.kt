/*
 * An immutable line segment from (x1, y1) to (x2, y2), compared by value.
 */
package com.soltazo.hushwork.core

data class Ln(val x1: Float, val y1: Float, val x2: Float, val y2: Float) : Prim
