/*
 * Four bow shapes, listed as constants that carry no data.
 */
package com.soltazo.hushwork.core

enum class Bow { HEART, CLOVER, CRESCENT, STAR }
