package com.soltazo.hushwork.data

import kotlinx.serialization.Serializable

/** User preferences. */
@Serializable
data class Settings(
    val ambience: Boolean = true,
    val sfx: Boolean = true,
    val haptics: Boolean = true,
    val reduceMotion: Boolean = false,
    val shake: Boolean = true,
    val benchAlmanac: Boolean = true,
)
