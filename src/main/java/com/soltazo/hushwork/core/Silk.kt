package com.soltazo.hushwork.core

/** The six thread colours. */
enum class Silk { CRIMSON, SAFFRON, INDIGO, IVORY, SOOT, VERDIGRIS }
