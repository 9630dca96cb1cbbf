/*
 * Pairs one Silk value with a bead flag to describe a single thread.
 */
package com.soltazo.hushwork.core

data class Thread(val silk: Silk, val bead: Boolean)
