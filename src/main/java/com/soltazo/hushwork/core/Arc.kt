package com.soltazo.hushwork.core

// An arc segment: centre, radius, start angle and sweep.
data class Arc(val cx: Float, val cy: Float, val r: Float, val start: Float, val sweep: Float) : Prim
