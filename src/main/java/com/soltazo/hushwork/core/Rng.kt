/*
 * Gives repeatable pseudo-random values from one 64-bit state. Every helper draws through
 * nextLong, so each call moves the same stream forward and changes every later result.
 */
package com.soltazo.hushwork.core

/**
 * Seeded SplitMix64 generator. [fork] derives an independent sub-stream from the
 * next value and a salt.
 */
class Rng(seed: Long) {
    private var state = seed

    fun nextLong(): Long {
        state += -0x61c8864680b583ebL
        var z = state
        z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
        z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
        return z xor (z ushr 31)
    }

    /**
     * Dropping the sign bit keeps the remainder non-negative, so n must be positive; zero throws.
     */
    fun int(n: Int): Int = ((nextLong() ushr 1) % n).toInt()
    /**
     * Both ends are included: range(2, 4) draws int(3) and so gives 2, 3 or 4.
     */
    fun range(a: Int, b: Int): Int = a + int(b - a + 1)
    fun chance(p: Double): Boolean {
        val unit = (nextLong() ushr 11) * (1.0 / (1L shl 53))
        return unit < p
    }
    fun <T> pick(l: List<T>): T = l[int(l.size)]
    fun <T> shuffled(l: List<T>): List<T> {
        val a = l.toMutableList()
        var i = a.size - 1
        while (i >= 0) {
            val j = int(i + 1)
            val t = a[i]; a[i] = a[j]; a[j] = t
            i--
        }
        return a
    }
    fun fork(salt: Long): Rng = Rng(nextLong() xor (-0x61c8864680b583ebL * salt))
}
