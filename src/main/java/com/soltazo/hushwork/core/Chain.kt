package com.soltazo.hushwork.core

/** Pull directions. */
enum class Chain { LEFT, RIGHT }
