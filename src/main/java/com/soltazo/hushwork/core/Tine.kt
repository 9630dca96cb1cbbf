/*
 * Defines four fixed tine values, ordered ROSE through INDIGO by ordinal.
 */
package com.soltazo.hushwork.core

enum class Tine { ROSE, SAFFRON, VERDIGRIS, INDIGO }
