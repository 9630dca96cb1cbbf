/*
 * Pure rule functions that turn a mechanism's visible features and the shared Facts into an
 * answer. Each when takes the first matching condition in order, so reordering branches changes
 * answers; threadsRule and keyRule also return which rule fired, and combMap reads a fixed table.
 */
package com.soltazo.hushwork.core

import com.soltazo.hushwork.core.Tine.INDIGO
import com.soltazo.hushwork.core.Tine.ROSE
import com.soltazo.hushwork.core.Tine.SAFFRON
import com.soltazo.hushwork.core.Tine.VERDIGRIS

/** Picks the rule for the thread count and returns (rule number, answer). */
internal fun threadsRule(t: List<Thread>, f: Facts): Pair<Int, Int> {
    fun count(s: Silk) = t.count { it.silk == s }
    fun first(s: Silk) = t.indexOfFirst { it.silk == s }
    fun last(s: Silk) = t.indexOfLast { it.silk == s }
    val beads = t.count { it.bead }
    // Only 3 to 6 threads are handled, and any other size throws through error. Every first, last
    // or index lookup below is guarded by a count or bead check, so no answer is -1.
    return when (t.size) {
        3 -> when {
            count(Silk.CRIMSON) == 0 -> 1 to 1
            t[2].bead -> 2 to 2
            // Example: three threads with crimson, no bead on the third and two saffron give rule
            // 3 with the index of the first saffron.
            count(Silk.SAFFRON) >= 2 -> 3 to first(Silk.SAFFRON)
            else -> 4 to 0
        }
        4 -> when {
            count(Silk.IVORY) == 1 && f.lastDigit % 2 == 0 -> 1 to first(Silk.IVORY)
            beads > 1 -> 2 to t.indexOfLast { it.bead }
            t[0].silk == Silk.SOOT -> 3 to 3
            count(Silk.INDIGO) == 0 -> 4 to 0
            else -> 5 to 2
        }
        5 -> when {
            f.lit(Badge.MOON) && count(Silk.VERDIGRIS) > 0 -> 1 to last(Silk.VERDIGRIS)
            beads == 0 -> 2 to 2
            t[0].silk == t[4].silk -> 3 to 1
            count(Silk.CRIMSON) > count(Silk.INDIGO) -> 4 to 0
            else -> 5 to 3
        }
        6 -> when {
            f.serialHasVowel && count(Silk.SOOT) == 0 -> 1 to 3
            beads == 1 -> 2 to t.indexOfFirst { it.bead }
            count(Silk.SAFFRON) > 2 -> 3 to last(Silk.SAFFRON)
            f.keys > 2 -> 4 to 5
            else -> 5 to 4
        }
        else -> error("threads ${t.size}")
    }
}

/** Returns (rule number, flag) for the key. */
internal fun keyRule(bow: Bow, finish: Finish, word: Word, f: Facts): Pair<Int, Boolean> = when {
    // Order matters: a crescent bow with REST yields rule 1 even when the finish is vermilion, and
    // when nothing matches, rule 7 answers true.
    bow == Bow.CRESCENT && word == Word.REST -> 1 to false
    f.keys >= 2 && word == Word.WIND -> 2 to false
    finish == Finish.VERMILION -> 3 to true
    f.lit(Badge.CROWN) && bow == Bow.CLOVER -> 4 to false
    word == Word.HOLD -> 5 to true
    f.feet == Feet.PAW -> 6 to false
    else -> 7 to true
}

// ── The comb table ──────────────────────────────────────────────────────────
//
// Keyed by (serial has a vowel, strikes clamped to 0..2); each list is
// indexed by the lit tine's ordinal.
private val COMB_TABLE: Map<Pair<Boolean, Int>, List<Tine>> = mapOf(
    (true to 0) to listOf(INDIGO, ROSE,    SAFFRON,  VERDIGRIS),
    (true to 1) to listOf(VERDIGRIS, INDIGO, ROSE,   SAFFRON),
    (true to 2) to listOf(SAFFRON, VERDIGRIS, INDIGO, ROSE),
    (false to 0) to listOf(VERDIGRIS, ROSE, INDIGO, SAFFRON),
    (false to 1) to listOf(INDIGO, VERDIGRIS, SAFFRON, ROSE),
    (false to 2) to listOf(SAFFRON, INDIGO, ROSE, VERDIGRIS),
)

/**
 * Three or more strikes reuse the row for two. Example: vowel true, strikes 1 and a lit tine of
 * ordinal 2 give ROSE. Each list holds four entries, so the ordinal must be below four.
 */
internal fun combMap(vowel: Boolean, strikes: Int, lit: Tine): Tine {
    return COMB_TABLE.getValue(vowel to strikes.coerceIn(0, 2))[lit.ordinal]
}

internal fun cuckooRule(t: Token, f: Facts): Chain = when (t) {
    Token.SUN   -> if (f.lit(Badge.ROSE)) Chain.RIGHT else Chain.LEFT
    Token.MOON  -> if (f.keysLeft > f.keysRight) Chain.LEFT else Chain.RIGHT
    Token.STAR  -> if (f.lastDigit % 2 == 1) Chain.RIGHT else Chain.LEFT
    Token.COMET -> if (f.anyDull) Chain.LEFT else Chain.RIGHT
}
