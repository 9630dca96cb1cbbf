/*
 * Builds the facts and every mechanism from one seed in init. A caller then drives the run with
 * tick and the action methods. Each action routes its outcome through apply, which reaches strike
 * and end. Events queue in a private list until drain hands them out. Once phase leaves RUNNING,
 * ticks, outcomes and strikes have no effect.
 */
package com.soltazo.hushwork.core

/**
 * The engine: applies attempts to mechanisms, tracks time and strikes, and emits
 * [Ev]s. Everything it builds is derived from one seed.
 */
class Session(val spec: BoxSpec, val seed: Long) {
    /**
     * Held in milliseconds, so a 90-second spec starts at 90000.
     */
    var timeLeft = spec.seconds * 1000L     // only meaningful when spec.timed
        private set
    var phase = Phase.RUNNING; private set
    private val events = ArrayList<Ev>()

    val facts: Facts

    var elapsed = 0L; private set
    var strikes = 0            // increments on wrong moves.
        private set
    /** Why the run ended — set when it ends in loss, null otherwise. */
    var cause: Cause? = null; private set

    /**
     * How much faster time runs out, as a multiplier on wall time. Starts at 1 and
     * grows 25% per strike. Not applied to [elapsed].
     */
    val pace: Float get() = 1f + strikes * 0.25f

    /** The box's mechanisms; placement comes from the seed unless the spec is ordered. */
    val mechs: List<Mech>

    /**
     * Each fork draws nextLong from the one stream, so forks run in a fixed order: facts, then one
     * per kind, then placement, then the cuckoo. Adding a fork or moving one changes every later
     * mechanism for the same seed.
     */
    init {
        val rng = Rng(seed)
        facts = Facts.roll(rng.fork(1))
        // Each mechanism rolls from its own fork of the session stream.
        val list = ArrayList<Mech>()
        for ((i, k) in spec.kinds.withIndex()) {
            val r = rng.fork(100L + i)
            list += when (k) {
                Kind.THREADS -> Threads.roll(r, facts)
                Kind.KEY -> WindingKey.roll(r, facts)
                Kind.BARREL -> PinBarrel.roll(r)
                Kind.COMB -> ChimeComb.roll(r)
                Kind.WHEELS -> LetterWheels.roll(r)
                Kind.MAZE -> BearingMaze.roll(r)
                Kind.KNOCK -> KnockCalendar.roll(r)
                // These two are added from the spec's flags, not from the kind list.
                Kind.MAINSPRING, Kind.CUCKOO -> error("interruptions come from the spec flags")
            }
        }
        // The mainspring is added after the listed kinds, so it takes the next id and a cell.
        if (spec.mainspring) list += Mainspring()
        // Eight cells, two per side, shuffled by seed unless the spec fixes the order.
        var cells = (0 until 8).toList()
        // With an ordered spec, mechanism i sits in cell i. Placement's fork is drawn only when
        // the spec is not ordered.
        if (!spec.ordered) cells = rng.fork(2).shuffled(cells)
        require(list.size <= 8) { "a box has eight compartments" }
        for ((i, m) in list.withIndex()) {
            m.id = i
            // Cell 5 gives Side.entries[2], BACK, slot 1.
            m.side = Side.entries[cells[i] / 2]
            m.slot = cells[i] % 2
        }
        // The cuckoo takes the next id but no place on a side.
        if (spec.cuckoo) {
            // The cuckoo's side and slot are never set here, so at() leaves it out by kind.
            val c = Cuckoo(rng.fork(3))
            c.id = list.size
            list += c
        }
        mechs = list
    }

    /** Mechanisms that can be solved; needy ones are excluded. */
    val finite get() = mechs.filter { !it.kind.needy }
    val solved get() = finite.count { it.hushed }

    val cuckoo: Cuckoo? get() = mechs.firstOrNull { it is Cuckoo } as Cuckoo?

    /** The placed mechanism at a side and slot, ignoring the cuckoo. */
    fun at(side: Side, slot: Int): Mech? =
        mechs.firstOrNull { it.side == side && it.slot == slot && it.kind != Kind.CUCKOO }

    /** Returns the pending events and clears them. */
    fun drain(): List<Ev> {
        // The pending list is copied before it is cleared, so the list returned stays intact.
        if (events.isEmpty()) return emptyList()
        val copy = events.toList(); events.clear(); return copy
    }

    /**
     * Does nothing once the run has ended. Elapsed takes raw dt, while timeLeft loses dt times
     * pace: with two strikes, a 100 ms tick takes 150 ms. The shown second rounds up, so 1001 ms
     * shows 2 and 1000 ms shows 1.
     */
    fun tick(dt: Long) {
        if (phase != Phase.RUNNING) return
        elapsed += dt
        val before = ((timeLeft + 999) / 1000).toInt()
        // Strikes speed up the countdown through [pace].
        if (spec.timed) timeLeft -= (dt * pace).toLong()
        for (m in mechs) {
            m.tick(dt, this)
            // A mechanism may end the run during its tick; the loop stops then, and no Second
            // event is sent.
            if (phase != Phase.RUNNING) return
        }
        // Emit a tick whenever the displayed second changes.
        if (spec.timed) {
            // The second is clamped so that an overshoot below zero shows as 0.
            val now = ((timeLeft + 999) / 1000).toInt().coerceAtLeast(0)
            if (now != before) emit(Ev.Second(now))
            if (timeLeft <= 0L) {
                timeLeft = 0L
                // A true first argument marks running out of time. A loss by strikes passes false
                // with the kind and reason.
                end(Phase.LOST, Cause(true, null, null))
            }
        }
    }

    /** Applies an attempt's outcome, emitting its event, and returns it. */
    fun apply(m: Mech, o: Out): Out {
        if (phase != Phase.RUNNING) return Out.NONE
        when (o) {
            Out.NONE -> {}
            Out.HUSHED -> {
                emit(Ev.Hushed(m))
                // Needy mechanisms are left out, so only the finite ones need hushing to win.
                if (finite.all { it.hushed }) end(Phase.WON, null)
            }
            Out.STRIKE -> strike(m)
            // A cuckoo pull is announced separately from an ordinary move.
            Out.MOVED -> emit(if (m is Cuckoo) Ev.Pulled(m) else Ev.Moved(m))
        }
        return o
    }

    /**
     * If the mechanism gave no reason, the strike is counted as WRONG_PIN. The struck event
     * carries the new total. With maxStrikes 3, the third strike loses.
     */
    internal fun strike(m: Mech) {
        if (phase != Phase.RUNNING) return
        strikes++
        val why = m.lastWhy ?: Why.WRONG_PIN
        emit(Ev.Struck(m, why, strikes))
        if (strikes >= spec.maxStrikes) end(Phase.LOST, Cause(false, m.kind, why))
    }

    private fun end(p: Phase, c: Cause?) {
        // Phase is set first so that the release and emit below cannot start new outcomes. A loss
        // must carry a cause, while a win has none.
        phase = p; cause = c
        for (m in mechs) { (m as? WindingKey)?.cancel(); (m as? Mainspring)?.holding = false }
        emit(if (p == Phase.WON) Ev.Won else Ev.Lost(c!!))
    }

    internal fun emit(e: Ev) { events += e }

    // ---- actions ----

    fun snip(m: Threads, i: Int) = apply(m, m.snip(i))
    fun press(m: WindingKey) = apply(m, m.press())
    fun click(m: WindingKey) = apply(m, m.click())
    fun release(m: WindingKey) = apply(m, m.release())
    fun press(m: PinBarrel, pos: Int) = apply(m, m.press(pos))
    /**
     * Chime presses are checked before the mechanism is called, because press takes the session.
     * The other actions still call the mechanism and let apply discard the outcome.
     */
    fun press(m: ChimeComb, t: Tine) = if (phase == Phase.RUNNING) apply(m, m.press(t, this)) else Out.NONE
    fun roll(m: LetterWheels, w: Int, d: Int) = apply(m, m.roll(w, d))
    fun pull(m: LetterWheels) = apply(m, m.pull())
    fun roll(m: BearingMaze, d: Dir) = apply(m, m.roll(d))
    fun turn(m: KnockCalendar, d: Int) = apply(m, m.turn(d))
    fun set(m: KnockCalendar) = apply(m, m.set())
    /**
     * Holding changes only while running, and no event is sent.
     */
    fun hold(m: Mainspring, v: Boolean) { if (phase == Phase.RUNNING) m.holding = v }
    fun pull(m: Cuckoo, c: Chain) = apply(m, m.pull(c, facts))

    /** Releases every held key and spring. */
    fun letGo() { for (m in mechs) { (m as? WindingKey)?.cancel(); (m as? Mainspring)?.holding = false } }
}
