/*
 * Pairs each looped raw resource with a base volume that Sound multiplies by its duck factor.
 */
package com.soltazo.hushwork.audio

import com.soltazo.hushwork.R

/** Looped ambience recordings with their base volume. */
enum class Bed(val res: Int, val volume: Float) {
    BENCH(R.raw.bed_bench, 0.8f),
    BOX(R.raw.bed_box, 0.55f),
}
