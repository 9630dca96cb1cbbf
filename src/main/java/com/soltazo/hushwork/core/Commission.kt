package com.soltazo.hushwork.core

/** A Commission: one shift, built from a spec and a seed. */
data class Commission(
    val id: String,
    val chapter: Int,
    val name: String,
    val note: String,
    val spec: BoxSpec,
    val seed: Long,
    val lesson: Boolean = false,
)
