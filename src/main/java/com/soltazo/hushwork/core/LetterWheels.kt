/*
 * Builds a five-wheel word lock: the companion roll picks an answer from Words.list, fills each
 * wheel with six distinct letters and retries until the answer is the only listed word the wheels
 * spell, then picks a start that doesn't already show it. The instance roll turns one wheel, and
 * pull hushes or strikes by comparing shown with answer.
 */
package com.soltazo.hushwork.core

class LetterWheels(
    val wheels: List<List<Char>>,
    val answer: String,
    start: List<Int>,
) : Mech(Kind.WHEELS) {
    companion object {
        fun spellable(wheels: List<List<Char>>) =
            Words.list.filter { w -> w.indices.all { wheels[it].contains(w[it]) } }

        fun roll(r: Rng): LetterWheels {
            while (true) {
                val ans = r.pick(Words.list)
                val wheels = (0 until 5).map { i ->
                    val near = Words.list.map { it[i] }.distinct().filter { it != ans[i] }
                    val set = linkedSetOf(ans[i])
                    while (set.size < 6) set.add(if (r.chance(0.6)) r.pick(near) else ('A' + r.int(26)))
                    r.shuffled(set.toList())
                }
                // Retry until the answer is the only word the wheels can spell.
                if (spellable(wheels) != listOf(ans)) continue
                val start = List(5) { r.int(6) }.let {
                    var s = it
                    while (String(CharArray(5) { i -> wheels[i][s[i]] }) == ans) s = List(5) { r.int(6) }
                    s
                }
                return LetterWheels(wheels, ans, start)
            }
        }
    }

    val pos = start.toIntArray()
    val shown: String get() = String(CharArray(5) { wheels[it][pos[it]] })

    fun roll(w: Int, d: Int): Out { if (hushed) return Out.NONE; pos[w] = (pos[w] + d + 6) % 6; return Out.MOVED }
    fun pull(): Out = if (hushed) Out.NONE else if (shown == answer) hush() else strike(Why.WRONG_WORD)
}
