package com.soltazo.hushwork.core

/** What a mechanism did with an input. */
enum class Out { NONE, MOVED, STRIKE, HUSHED }
