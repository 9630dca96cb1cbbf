/*
 * Maps four Tine constants to float factors, with ROSE at 1.
 */

package com.soltazo.hushwork.game

import com.soltazo.hushwork.core.Tine
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.soltazo.hushwork.audio.Bed
import com.soltazo.hushwork.audio.Haptic
import com.soltazo.hushwork.audio.Haptics
import com.soltazo.hushwork.audio.Sfx
import com.soltazo.hushwork.audio.Sound
import com.soltazo.hushwork.core.BearingMaze
import com.soltazo.hushwork.core.BoxSpec
import com.soltazo.hushwork.core.Chain
import com.soltazo.hushwork.core.ChimeComb
import com.soltazo.hushwork.core.Dir
import com.soltazo.hushwork.core.Ev
import com.soltazo.hushwork.core.Kind
import com.soltazo.hushwork.core.KnockCalendar
import com.soltazo.hushwork.core.LetterWheels
import com.soltazo.hushwork.core.Cuckoo
import com.soltazo.hushwork.core.Mainspring
import com.soltazo.hushwork.core.Mech
import com.soltazo.hushwork.core.Out
import com.soltazo.hushwork.core.Phase
import com.soltazo.hushwork.core.PinBarrel
import com.soltazo.hushwork.core.Session
import com.soltazo.hushwork.core.Side
import com.soltazo.hushwork.core.Threads
import com.soltazo.hushwork.core.Trays
import com.soltazo.hushwork.core.WindingKey
import com.soltazo.hushwork.core.Why
import com.soltazo.hushwork.core.combMap

/**
 * A lookup for any Tine not listed here returns null.
 */
val TINE_RATE = mapOf(
    Tine.ROSE to 1f,
    Tine.SAFFRON to 1.26f,
    Tine.VERDIGRIS to 1.5f,
    Tine.INDIGO to 0.84f,
)

/*
 * Drives one play of a puzzle box. A frame loop calls step with elapsed milliseconds, and step
 * advances the Session in fixed 16 ms ticks, moves the turn and zoom animations, passes the
 * session's events to react and decides when the result screen appears. Player input comes in
 * through the action methods, which check live(), play a sound and haptic, and forward to the
 * Session, stamping wall time into per-mechanism maps for animation. The UI reads Compose state
 * plus plain fields that are rewritten each step, and frame is bumped once per step. qa, solveAll
 * and forceStrike script a win or a run of strikes.
 */
/**
 * Owns the playing [Session] and turns its [Ev]s into sounds, haptics and
 * animation state: the four faces turning, the focus zoom, strike and hush
 * reactions, the cuckoo door and the two endings.
 */
class BoxController(
    val spec: BoxSpec,
    val seed: Long,
    private val sound: Sound?,
    val lesson: Boolean,
    private val reduceMotion: Boolean,
    private val shakeOn: Boolean,
    quickStart: Boolean = false,
) {
    /**
     * Used only by haptic; while it is null, haptic does nothing.
     */
    var view: View? = null

    val session = Session(spec, seed)
    val fx = Fx()

    // ── clock ────────────────────────────────────────────────────────────
    val frame = mutableLongStateOf(0L)
    /**
     * Total elapsed time in ms, summed from clamped frame deltas. Every stamp and deadline in this
     * class (endMs, lastStrikeShown, cuckooAt, the ...At maps, pendingUnzoom) is measured on this
     * clock.
     */
    var wall = 0L
        private set
    /**
     * Milliseconds not yet spent on a fixed session tick, carried between frames as a remainder
     * below STEP.
     */
    private var accumulator = 0L

    // ── room state ───────────────────────────────────────────────────────
    var face by mutableStateOf(Side.FRONT)
        private set
    /**
     * Non-null only while a turn animation runs, and turn and lean refuse to act until step clears
     * it at turnT = 1.
     */
    var turnFrom by mutableStateOf<Side?>(null) // for animating
        private set
    var turnDir = 1
        private set
    /**
     * Climbs by dt / TURN_MS per step. At 16 ms frames, 16/340 ≈ 0.047 per step, so a turn
     * finishes after 22 steps.
     */
    var turnT = 1f // 0→1 turn progress
        private set
    var zoom by mutableStateOf<Mech?>(null)
        private set
    /**
     * Moves toward 1 while zoom is set and back toward 0 once it clears, at dt / ZOOM_MS per step,
     * so the zoom eases out rather than snapping.
     */
    var zoomT = 0f
        private set // 0 = in room, 1 = focused
    var paused by mutableStateOf(false)
    var almanac by mutableStateOf(false)

    // ── flash / react ────────────────────────────────────────────────────
    var seconds by mutableIntStateOf(spec.seconds)
        private set
    var strikes by mutableIntStateOf(0)
        private set
    var hushedCount by mutableIntStateOf(0)
        private set
    var phase by mutableStateOf(Phase.RUNNING)
        private set
    /**
     * Stays -1 until Won or Lost. The result screen delay is counted from this value.
     */
    var endMs = -1L
        private set
    var showResult by mutableStateOf(false)
        private set
    var strikeNote by mutableStateOf<Pair<Kind, Why>?>(null)
        private set
    /**
     * strikeNote is cleared once more than 2200 ms of wall time pass after this stamp.
     */
    private var lastStrikeShown = 0L
    var shakeMs = 0L
        private set
    var strikeFlashMs = 0L
        private set
    var cuckooAt = 0L
        private set
    var cuckooOpen by mutableStateOf(false)
        private set
    var springWarn by mutableStateOf<Side?>(null) // side of a mainspring near set tension
        private set
    var winBloom = false
    var midnightBurstDone = false

    // ── intro ────────────────────────────────────────────────────────────
    val introMs = if (quickStart) 500L else 1900L
    var introDone by mutableStateOf(false)
        private set
    val started: Boolean get() = introDone

    val reduce: Boolean get() = reduceMotion

    // ── coachmarks ───────────────────────────────────────────────────────
    var turned by mutableStateOf(false)
        private set
    var leaned by mutableStateOf(false)
        private set
    var openedAlmanac by mutableStateOf(false)


    // ── per-mechanism FX stamps (for reactions) ──────────────────────────
    val hushedAt = HashMap<Int, Long>()
    val struckAt = HashMap<Int, Long>()
    var hushBurst: Int? = null
    var strikeBurst = false
    var burstX = 0f
    var burstY = 0f
    var pxUnit = 8f
    // deferred unzoom
    var pendingUnzoom = -1L

    // ── interaction bookkeeping ──────────────────────────────────────────
    val tinePressed = HashMap<Int, Pair<Tine, Long>>()
    val leverAt = HashMap<Int, Long>()
    /**
     * Keyed by maze id. Each entry holds the ball cell before the last successful roll and when
     * that roll happened, so the ball can be animated from there.
     */
    val ballFrom = HashMap<Int, Pair<Int, Long>>()
    val bumpAt = HashMap<Int, Long>()
    val chainAt = HashMap<Chain, Long>()

    fun step(dtRaw: Long) {
        // A long frame gap counts as at most 100 ms, which caps one call at six 16 ms ticks (100 =
        // 6 × 16 + 4).
        val dt = dtRaw.coerceIn(0, 100)
        wall += dt
        if (!introDone && wall >= introMs) {
            introDone = true
        }
        // fixed-step simulation
        if (!paused) {
            accumulator += dt
            // Paused time never enters the accumulator, so the session does not catch up after
            // unpausing.
            while (accumulator >= STEP) {
                accumulator -= STEP
                // The tick's time is still subtracted here, so time spent in the intro is dropped
                // rather than replayed later.
                if (!started || almanacBlocks()) continue
                session.tick(STEP)
            }
        }
        // animations
        if (turnT < 1f) {
            turnT = (turnT + dt / TURN_MS).coerceAtMost(1f)
            if (turnT >= 1f) turnFrom = null
        }
        // The target follows zoom alone, so clearing zoom from anywhere starts the zoom-out on the
        // next step.
        val zTarget = if (zoom != null) 1f else 0f
        zoomT = if (zoomT < zTarget) (zoomT + dt / ZOOM_MS).coerceAtMost(1f)
        else (zoomT - dt / ZOOM_MS).coerceAtLeast(0f)
        if (shakeMs > 0) shakeMs = (shakeMs - dt).coerceAtLeast(0)
        if (strikeFlashMs > 0) strikeFlashMs = (strikeFlashMs - dt).coerceAtLeast(0)
        // Clears the strike message once it has been shown for more than 2200 ms.
        if (strikeNote != null && wall - lastStrikeShown > 2_200) strikeNote = null
        fx.step(dt / 1000f, pxUnit)
        // events → reactions
        for (e in session.drain()) react(e)
        // springs near set
        springWarn = session.mechs.firstOrNull {
            // Picks the first Mainspring at tension 0.72 or above. springWarn becomes null when
            // none qualifies.
            it is Mainspring && it.tension >= Mainspring.WARN
        }?.side
        // result timing
        if (phase != Phase.RUNNING && !showResult) {
            // The result screen appears 1500 ms after a win and 2300 ms after a loss. endMs is set
            // in react when the ending event is drained.
            val after = wall - endMs
            if (after > if (phase == Phase.WON) 1500 else 2300) showResult = true
        }
        // Bumped once per call, even while paused, so anything observing it sees every frame.
        frame.longValue += 1
    }

    private fun almanacBlocks() = false

    private fun react(e: Ev) {
        when (e) {
            is Ev.Hushed -> {
                // Copied from session.solved rather than counted here, so it matches the session's
                // own total.
                hushedCount = session.solved
                hushedAt[e.m.id] = wall
                play(Sfx.HUSHED); play(Sfx.GLINT, 1.1f, 0.6f)
                haptic(Haptic.HUSH)
                hushBurst = e.m.id
                // auto-unzoom shortly after the focused mechanism is hushed
                if (zoom === e.m && phase == Phase.RUNNING) pendingUnzoom =
                    wall + 750
            }

            is Ev.Struck -> {
                strikes = e.strikes
                struckAt[e.m.id] = wall
                strikeNote = e.m.kind to e.why
                lastStrikeShown = wall
                // Uses the session's phase at drain time. If the session has already ended, the
                // strike sound and haptic are skipped, while the flash, shake and note still fire.
                if (session.phase == Phase.RUNNING) {
                    // Pitch drops 0.06 per strike: after strike 2 the rate is 0.88.
                    play(Sfx.STRIKE, 1f - e.strikes * 0.06f)
                    haptic(Haptic.STRIKE)
                }
                strikeFlashMs = 420
                if (shakeOn && !reduceMotion) shakeMs = 320
                strikeBurst = true
            }

            is Ev.Note -> if (visible(e.m)) play(
                Sfx.NOTE,
                TINE_RATE.getValue(e.tine),
                if (zoom !== e.m) 0.35f else 1f
            )

            is Ev.Knock -> if (visible(e.m)) play(
                if (e.long) Sfx.KNOCK_LONG else Sfx.KNOCK, 1f,
                if (zoom === e.m) 1f else 0.4f,
            )

            is Ev.Warn -> { play(Sfx.WARN); haptic(Haptic.TICK) }

            is Ev.CuckooOpen -> { cuckooOpen = true; cuckooAt = wall; play(Sfx.DOOR); haptic(Haptic.TAP) }

            is Ev.Pulled -> { cuckooOpen = false; play(Sfx.CHAIN); play(Sfx.HUSHED, 1.2f, 0.6f); haptic(Haptic.HUSH) }

            is Ev.Second -> {
                seconds = e.left
                // Only the last ten seconds tick, rising in pitch. At 10 seconds left the rate is
                // 0.7, and at 1 second left it is 0.97.
                if (e.left in 1..10) { play(Sfx.DETENT, 0.7f + (10 - e.left) * 0.03f, 0.9f); haptic(Haptic.TICK) }
            }

            Ev.Won -> {
                // Ending the game clears the zoom and records endMs, which step uses to time the
                // result screen.
                phase = Phase.WON; endMs = wall; zoom = null
                play(Sfx.OPEN); sound?.duck(0.35f); haptic(Haptic.BIG)
                winBloom = true
            }

            is Ev.Lost -> {
                phase = Phase.LOST; endMs = wall; zoom = null
                play(Sfx.MIDNIGHT, 0.86f); sound?.duck(0.2f); haptic(Haptic.BIG)
                if (shakeOn && !reduceMotion) shakeMs = 900
            }

            is Ev.Moved -> {}
        }
        // Runs after every event, so the door flag closes whenever the session has no cuckoo or
        // reports it shut.
        if (cuckooOpen && session.cuckoo?.open != true) cuckooOpen = false
    }

    /** Clears the zoom once a pending unzoom is due. */
    fun tickUnzoom() {
        // pendingUnzoom is -1 when nothing is scheduled. A value from 0 up to the current wall
        // time means it is due, and it is reset once fired.
        if (pendingUnzoom in 0..wall) { pendingUnzoom = -1; zoom = null }
    }

    /**
     * A mechanism is visible if it is the zoomed one, or if nothing is zoomed and it sits on the
     * current face. Unseen notes and knocks stay silent.
     */
    fun visible(m: Mech) = zoom === m || (zoom == null && m.side == face)

    // ── audio ────────────────────────────────────────────────────────────
    private fun play(sfx: Sfx, rate: Float = 1f, volume: Float = 1f) =
        sound?.play(sfx, rate, volume) ?: Unit

    fun haptic(h: Haptic) = view?.let { Haptics.perform(it, h) } ?: Unit

    // ── player actions ───────────────────────────────────────────────────
    fun turn(d: Int) {
        // A turn is refused while zoomed, mid-turn or after the game has ended.
        if (zoom != null || turnFrom != null || phase != Phase.RUNNING) return
        // Wraps the face index mod 4. The + 4 keeps the sum non-negative for a left turn: from
        // ordinal 0 with d = -1, (0 - 1 + 4) % 4 gives 3.
        val target = Side.entries[(face.ordinal + d + 4) % 4]
        // With reduced motion the turn completes at once and turnFrom is cleared, so no animation
        // frame is shown.
        turnFrom = face; turnDir = d; face = target; turnT = if (reduceMotion) 1f else 0f
        if (reduceMotion) turnFrom = null
        turned = true
        play(Sfx.TURN); haptic(Haptic.TAP)
    }

    fun lean(m: Mech?) {
        if (phase != Phase.RUNNING || turnFrom != null) return
        if (m == null) {
            if (zoom != null) { zoom = null; play(Sfx.TAP, 0.8f) }
            return
        }
        zoom = m; leaned = true; pendingUnzoom = -1; play(Sfx.TAP, 1.1f); haptic(Haptic.TAP)
    }

    fun letGo() = session.letGo()

    /**
     * All mechanism actions except spring release pass through this guard. An action made before
     * the intro ends, while paused or after the ending is ignored without sound.
     */
    private fun live(): Boolean = started && !paused && phase == Phase.RUNNING

    // actions
    fun snip(m: Threads, i: Int) {
        if (!live()) return
        play(Sfx.SNIP); haptic(Haptic.CLICK)
        session.snip(m, i)
    }

    fun keyDown(m: WindingKey) {
        if (!live()) return
        session.press(m)
    }

    fun keyClick(m: WindingKey) {
        if (!live()) return
        // The ratchet is only heard when the session reports a move. Its pitch rises 0.025 per
        // click, so 8 clicks play at 1.2.
        if (session.click(m) == Out.MOVED) { play(Sfx.RATCHET, 1f + m.clicks * 0.025f); haptic(Haptic.CLICK) }
    }

    fun keyUp(m: WindingKey) {
        if (!live()) return
        // Reads clicks before release, so the lever sound marks a key let go without any winding.
        if (m.clicks == 0) play(Sfx.LEVER, 1.2f, 0.8f)
        session.release(m)
    }

    fun pin(m: PinBarrel, pos: Int) {
        if (!live()) return
        play(Sfx.PIN); haptic(Haptic.CLICK)
        session.press(m, pos)
    }

    fun tine(m: ChimeComb, t: Tine) {
        if (!live()) return
        play(Sfx.NOTE, TINE_RATE.getValue(t)); haptic(Haptic.TAP)
        session.press(m, t)
        tinePressed[m.id] = t to wall
    }

    fun wheel(m: LetterWheels, w: Int, d: Int) {
        if (!live()) return
        play(Sfx.DETENT); haptic(Haptic.CLICK)
        session.roll(m, w, d)
    }

    fun lever(m: LetterWheels) {
        if (!live()) return
        play(Sfx.LEVER); haptic(Haptic.TAP)
        session.pull(m)
        leverAt[m.id] = wall
    }

    fun roll(m: BearingMaze, d: Dir) {
        if (!live()) return
        // The cell is captured before rolling because session.roll moves the ball, and the old
        // cell is needed to animate from.
        val before = m.ball
        val o = session.roll(m, d)
        // Any other outcome only stamps a bump, and only Out.NONE adds the dull tap.
        if (o == Out.MOVED || o == Out.HUSHED) {
            play(Sfx.ROLL); haptic(Haptic.TAP)
            ballFrom[m.id] = before to wall
        } else {
            bumpAt[m.id] = wall
            if (o == Out.NONE) { play(Sfx.TAP, 0.7f); haptic(Haptic.TICK) }
        }
    }

    fun day(m: KnockCalendar, d: Int) {
        if (!live()) return
        play(Sfx.DETENT, 0.9f); haptic(Haptic.CLICK)
        session.turn(m, d)
    }

    fun setDay(m: KnockCalendar) {
        if (!live()) return
        play(Sfx.PIN, 0.8f); haptic(Haptic.TAP)
        session.set(m)
    }

    fun spring(m: Mainspring, hold: Boolean) {
        // Letting go is allowed even when not live, so a spring held at pause or at the ending can
        // still be released.
        if (!live() && hold) return
        // Sound and haptic play only when the holding state actually changes.
        if (hold != m.holding) { play(Sfx.LEVER, if (hold) 1f else 0.85f, 0.7f); haptic(Haptic.TAP) }
        session.hold(m, hold)
    }

    fun chain(c: Chain) {
        // Does nothing when the box has no cuckoo or its door is not open.
        val k = session.cuckoo ?: return
        if (!live() || !k.open) return
        chainAt[c] = wall
        session.pull(k, c)
    }

    // dev / testing
    fun qa(win: Boolean) {
        // A loss run forces up to min(maxStrikes, 3) strikes, each on the first finite mechanism
        // not yet hushed whose forced input strikes. One that can't (a wire panel with no wrong wire
        // left, a maze ball clear of walls) passes the strike on to the next.
        if (win) solveAll() else repeat(spec.maxStrikes.coerceAtMost(3)) {
            session.finite.firstOrNull { !it.hushed && forceStrike(it) == Out.STRIKE }
        }
    }

    private fun solveAll() {
        // Feeds each finite mechanism its solution directly through the session, skipping live()
        // and the sounds of the action methods.
        for (m in session.finite) when (m) {
            is Threads -> session.snip(m, m.answer)
            is WindingKey -> {
                session.press(m)
                if (m.wind) repeat(m.target) { session.click(m) }
                session.release(m)
            }
            is PinBarrel -> m.order.forEach { session.press(m, m.pins.indexOf(it)) }
            is ChimeComb -> for (n in 1..m.melody.size) repeat(n) {
                // Replays growing prefixes of the melody. With three notes it presses note 0, then
                // notes 0 and 1, then notes 0, 1 and 2, each mapped through combMap using the
                // serial's vowel fact and the current strikes.
                session.press(m, combMap(session.facts.serialHasVowel, session.strikes, m.melody[it]))
            }
            is LetterWheels -> {
                for (w in 0 until 5) {
                    // Rolls each of the five wheels forward one step at a time until it shows its
                    // answer letter, then pulls the lever once.
                    while (m.shown[w] != m.answer[w]) session.roll(m, w, 1)
                }
                session.pull(m)
            }
            is BearingMaze -> {
                val t = Trays.all[m.tray]
                // follow the tray's distance field toward the goal
                while (!m.hushed) {
                    // The tray is a 6-wide grid where a cell index is x + y × 6. Each step moves
                    // to an open neighbour whose distance to the goal is exactly one less.
                    val dist = t.dist(m.goal)
                    val d = Dir.entries.first {
                        t.open(m.ball, it) && dist[m.ball + it.dx + it.dy * 6] == dist[m.ball] - 1
                    }
                    session.roll(m, d)
                }
            }
            is KnockCalendar -> {
                // The turn loop ends on the answer day, and set is then called once.
                while (m.day != m.answer) session.turn(m, 1); session.set(m)
            }
            is Cuckoo, is Mainspring -> Unit
        }
    }

    /**
     * Each case makes one input chosen from the mechanism's own state: a wrong uncut thread, a set
     * off the answer day, the last pin in the order pressed first, a key released unwound or
     * clicked when it should not wind, a tine other than the comb's first mapped note, or a wheel
     * pull as the wheels stand. It returns the input's outcome.
     */
    private fun forceStrike(m: Mech): Out = when (m) {
        is LetterWheels -> session.pull(m)
        is Threads -> m.threads.indices.firstOrNull { it != m.answer && !m.cut[it] }?.let { session.snip(m, it) } ?: Out.NONE
        is KnockCalendar -> if (m.day == m.answer) session.turn(m, 1).let { session.set(m) } else session.set(m)
        is PinBarrel -> session.press(m, m.pins.indexOf(m.order.last()))
        is WindingKey -> {
            session.press(m); if (!m.wind) session.click(m); session.release(m)
        }

        is ChimeComb -> session.press(m, combMap(session.facts.serialHasVowel, session.strikes, m.melody[0]).let { tine ->
            Tine.entries.first { it != tine }
        })

        // maze: roll into a wall inside the grid to draw a strike;
        // failing that, roll through any opening
        is BearingMaze -> {
            val t = Trays.all[m.tray]
            val d = Dir.entries.firstOrNull { d ->
                val nx = m.ball % 6 + d.dx; val ny = m.ball / 6 + d.dy
                // Picks the first direction whose neighbour lies inside the 6 × 6 grid but is
                // walled off. If none exists, the first open direction is used.
                nx in 0..5 && ny in 0..5 && !t.open(m.ball, d)
            } ?: Dir.entries.first { t.open(m.ball, it) }
            session.roll(m, d)
        }

        else -> Out.NONE
    }

    fun bedFor(): Bed = Bed.BOX

    companion object {
        /**
         * Session tick length in ms. Frame time is spent on the session only in whole multiples of
         * this.
         */
        const val STEP = 16L
        const val TURN_MS = 340f
        const val ZOOM_MS = 230f
    }
}
