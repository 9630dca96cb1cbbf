/*
 * A circle primitive given by center and radius, optionally filled.
 */
package com.soltazo.hushwork.core

data class Circ(val cx: Float, val cy: Float, val r: Float, val fill: Boolean = false) : Prim
