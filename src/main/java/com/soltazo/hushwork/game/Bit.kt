/*
 * Declares five fixed constants, whose order sets their ordinals.
 */
package com.soltazo.hushwork.game

enum class Bit { SPARK, COG, COIL, RING, DUST }
