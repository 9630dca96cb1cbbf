/*
 * Session outcome: still running, won, or lost.
 */
package com.soltazo.hushwork.core

enum class Phase { RUNNING, WON, LOST }
