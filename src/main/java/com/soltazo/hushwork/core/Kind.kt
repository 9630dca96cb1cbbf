/*
 * Nine kinds, each with a needy flag defaulting to false.
 */
package com.soltazo.hushwork.core

/** Kinds; [needy] is set only for MAINSPRING and CUCKOO. */
enum class Kind(val needy: Boolean = false) {
    THREADS, KEY, BARREL, COMB, WHEELS, MAZE, KNOCK, MAINSPRING(true), CUCKOO(true),
}
