package com.soltazo.hushwork.core

/** A titled list of rule lines. */
data class Rules(val title: String, val list: List<String>) : Block
