/*
 * Holds one random set of facts and derives the values rules check: key total, dull badges, serial
 * digit and vowel. roll builds it from an Rng.
 */
package com.soltazo.hushwork.core

data class Facts(
    val serial: String,           // "${3 LETTERS}-${3 DIGITS}"
    val keysLeft: Int,
    val keysRight: Int,
    val badges: List<Pair<Side, BadgeMark>>,
    val feet: Feet,
) {
    val keys: Int get() = keysLeft + keysRight

    val anyDull: Boolean get() = badges.any { !it.second.lit }

    /**
     * Takes the last digit character, e.g. "KBX-407" gives 7; roll always ends the serial with
     * digits, but a serial without any throws.
     */
    val lastDigit: Int get() = serial.last { it.isDigit() }.digitToInt()

    val serialHasVowel: Boolean get() = serial.any { it in VOWELS }

    /**
     * True only when a mark of kind b is lit; a dull mark of that kind does not count.
     */
    fun lit(b: Badge): Boolean = badges.any { it.second.kind == b && it.second.lit }

    companion object {
        const val LETTERS = "ABCDEFGHJKLMNPRSTUVWXYZ" // no I O Q
        const val VOWELS = "AEU"

        fun roll(r: Rng): Facts {
            val serial = buildString {
                repeat(3) { append(LETTERS[r.int(LETTERS.length)]) }
                append('-')
                repeat(3) { append(r.int(10)) }
            }
            val kl = r.range(0, 2)
            val kr = r.range(0, 2)
            val badgeKinds = r.shuffled(Badge.entries).take(r.range(1, 3))
            // The first two marks land on different sides.
            val sides = listOf(Side.LEFT, Side.RIGHT, Side.LEFT)
            // sides has three entries, so this indexing needs at most three badge kinds taken.
            val badges = badgeKinds.mapIndexed { i, k -> sides[i] to BadgeMark(k, r.chance(0.55)) }
            return Facts(serial, kl, kr, badges, Feet.entries[r.int(Feet.entries.size)])
        }
    }
}
