/*
 * Serializable settings of two Ints and three flags; absent fields decode to 4, 5 and false.
 */
package com.soltazo.hushwork.data

import kotlinx.serialization.Serializable

@Serializable
data class Workshop(
    val count: Int = 4,
    val minutes: Int = 5,
    val spring: Boolean = false,
    val cuckoo: Boolean = false,
    val practice: Boolean = false,
)
