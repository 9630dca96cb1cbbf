/*
 * Four Long counters, each starting at zero, that kotlinx.serialization fills with zero when a
 * field is absent.
 */
package com.soltazo.hushwork.data

import kotlinx.serialization.Serializable

@Serializable
data class Tally(
    val hushed: Long = 0,
    val midnights: Long = 0,
    val strikes: Long = 0,
    val mechanisms: Long = 0,
)
