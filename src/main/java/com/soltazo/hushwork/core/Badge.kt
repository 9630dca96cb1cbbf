/*
 * Five badge kinds, each paired with a lit flag in BadgeMark.
 */
package com.soltazo.hushwork.core

enum class Badge { ROSE, MOON, ANCHOR, CROWN, BELL }
