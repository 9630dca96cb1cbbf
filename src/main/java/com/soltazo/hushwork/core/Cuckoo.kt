/*
 * Alternates between a closed wait and an open window: tick counts down whichever is running, and
 * either pull or a timeout closes the window and rearms a longer wait.
 */
package com.soltazo.hushwork.core

/**
 * Cuckoo. After a random wait it opens a window showing a token; the right chain must be pulled
 * before the window runs out, or it strikes.
 */
class Cuckoo(private val r: Rng) : Mech(Kind.CUCKOO) {
    var token: Token? = null
        private set
    var left = 0L
        private set
    private var wait = r.range(26, 40) * 1000L

    val open get() = token != null

    override fun tick(dt: Long, s: Session) {
        if (token == null) {
            wait -= dt
            if (wait <= 0) {
                token = Token.entries[r.int(4)]
                left = WINDOW
                s.emit(Ev.CuckooOpen(this))
            }
            return
        }
        // Only the open window is scaled by session pace; the closed wait counts raw time.
        left -= (dt * s.pace).toLong()
        if (left <= 0) {
            close()
            lastWhy = Why.CUCKOO_LATE
            s.strike(this)
        }
    }

    /** Answer the open window with a chain. */
    fun pull(c: Chain, f: Facts): Out {
        val t = token ?: return Out.NONE
        // Closing first means a wrong pull also rearms the wait before it strikes.
        close()
        return if (c == cuckooRule(t, f)) Out.MOVED else strike(Why.CUCKOO_WRONG)
    }

    private fun close() {
        token = null
        wait = r.range(38, 62) * 1000L
    }

    companion object {
        const val WINDOW = 22000L
    }
}
