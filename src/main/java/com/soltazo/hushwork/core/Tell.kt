/*
 * Declares the four Tell constants in a fixed order.
 */
package com.soltazo.hushwork.core

enum class Tell {
    AMBER, ROSE, TEAL,
    WHITE,
}
