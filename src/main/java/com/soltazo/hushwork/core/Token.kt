/*
 * Defines four fixed token values, ordered SUN through COMET by ordinal.
 */
package com.soltazo.hushwork.core

enum class Token { SUN, MOON, STAR, COMET }
