/*
 * Models a knock-code panel: roll draws a pattern and its answer day from Knocks.table, plus a
 * start day that differs from the answer. init turns the pattern into timed windows that loop
 * after a pause, and tick moves a clock through them to set lit and litLong, emitting a knock only
 * when a window first lights. turn steps the day around 1..31, and set hushes or strikes.
 */
package com.soltazo.hushwork.core

class KnockCalendar(
    val pattern: String,
    val answer: Int,
    start: Int,
) : Mech(Kind.KNOCK) {
    companion object {
        const val SHORT = 220L
        const val LONG = 760L
        const val GAP = 420L
        const val REPEAT = 2400L

        fun roll(r: Rng): KnockCalendar {
            val (p, d) = r.pick(Knocks.table)
            var start = r.range(1, 31)
            while (start == d) start = r.range(1, 31)
            return KnockCalendar(p, d, start)
        }
    }

    var day = start; private set
    private val schedule: List<Triple<Long, Long, Boolean>>
    private val period: Long
    var lit = false
        private set
    var litLong = false
        private set
    private var clock = 0L

    init {
        var t = 0L
        val s = mutableListOf<Triple<Long, Long, Boolean>>()
        for (c in pattern) {
            val len = if (c == '-') LONG else SHORT
            s.add(Triple(t, t + len, c == '-'))
            // For "..-" the windows are 0–220, 640–860 and 1280–2040 ms, so the period is 2040 +
            // 2400 = 4440.
            t += len + GAP
        }
        schedule = s
        period = s.last().second + REPEAT
    }

    fun turn(d: Int): Out { if (hushed) return Out.NONE; day = (day - 1 + d + 31) % 31 + 1; return Out.MOVED }
    fun set(): Out = if (hushed) Out.NONE else if (day == answer) hush() else strike(Why.WRONG_DAY)

    override fun tick(dt: Long, s: Session) {
        if (hushed) { lit = false; return }
        clock = (clock + dt) % period
        val k = schedule.firstOrNull { clock >= it.first && clock < it.second }
        if (k != null && !lit) s.emit(Ev.Knock(this, k.third))
        lit = k != null
        litLong = k?.third ?: false
    }
}
