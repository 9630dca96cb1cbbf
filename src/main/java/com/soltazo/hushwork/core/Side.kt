package com.soltazo.hushwork.core

/** The four sides of the box; each holds two slots. */
enum class Side { FRONT, RIGHT, BACK, LEFT }
