/*
 * A Prim holding a flat float list, plus closed and fill flags that default to off.
 */
package com.soltazo.hushwork.core

data class Poly(
    val pts: List<Float>,
    val closed: Boolean = false,
    val fill: Boolean = false,
) : Prim
