package com.soltazo.hushwork.core

/** A drawing primitive of a box face. */
sealed interface Prim
