package com.soltazo.hushwork.core

/** A step on the 6x6 tray. The ordinal is the wall bit, and opposite directions stand two apart. */
enum class Dir(val dx: Int, val dy: Int) { N(0, -1), E(1, 0), S(0, 1), W(-1, 0) }
