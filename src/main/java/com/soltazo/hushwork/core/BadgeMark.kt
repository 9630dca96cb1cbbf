/*
 * Pairs a badge kind with whether that badge is lit.
 */
package com.soltazo.hushwork.core

data class BadgeMark(val kind: Badge, val lit: Boolean)
