package com.soltazo.hushwork

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.soltazo.hushwork.core.BearingMaze
import com.soltazo.hushwork.core.Commission
import com.soltazo.hushwork.core.ChimeComb
import com.soltazo.hushwork.core.Dir
import com.soltazo.hushwork.core.KnockCalendar
import com.soltazo.hushwork.core.LetterWheels
import com.soltazo.hushwork.core.Mech
import com.soltazo.hushwork.core.PinBarrel
import com.soltazo.hushwork.core.Session
import com.soltazo.hushwork.core.Side
import com.soltazo.hushwork.core.Threads
import com.soltazo.hushwork.core.Trays
import com.soltazo.hushwork.core.WindingKey
import com.soltazo.hushwork.data.SaveData
import com.soltazo.hushwork.core.combMap
import com.soltazo.hushwork.core.cuckooRule
import com.soltazo.hushwork.core.Chain
import org.robolectric.Robolectric
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A device creates the manifest's startup provider before the app; Robolectric leaves it to the
 * test, and ProcessLifecycleOwner needs it to tell the play loop and the sound the app is in front.
 */
fun createStartupProvider() {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.soltazo.hushwork.androidx-startup")
}

/**
 * Drives the screens with a finger on a clock stepped by hand (the title, the safe and the play loop
 * animate every frame), working out each play panel from the geometry its painter uses.
 */
class PlayDriver(private val rule: ComposeTestRule) {
    fun step(ms: Long) = rule.mainClock.advanceTimeBy(ms)
    fun seen(text: String) = rule.onAllNodes(hasText(text, substring = true, ignoreCase = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    fun await(text: String) = rule.waitUntil(60_000) { step(100); seen(text) }
    fun tap(text: String) {
        await(text)
        rule.onAllNodes(hasText(text, substring = true, ignoreCase = true), useUnmergedTree = true)[0].performClick()
        step(600)
    }
    fun awaitDesc(desc: String) = rule.waitUntil(60_000) { step(100); rule.onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty() }
    fun tapDesc(desc: String) {
        awaitDesc(desc)
        rule.onAllNodes(hasContentDescription(desc))[0].performClick()
        step(1000)
    }
    fun save() = ApplicationProvider.getApplicationContext<HushworkApp>().graph.store.data.value!!
    // Saves are written off the main clock, so each check waits for the store.
    fun saved(check: (SaveData) -> Boolean) = rule.waitUntil(30_000) { step(100); check(save()) }

    // The face's two slots are the clickable nodes with neither text nor a description.
    private val onFace = hasClickAction() and SemanticsMatcher("a mechanism on the face") {
        SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    }

    private var face = Side.FRONT
    fun turnTo(side: Side) {
        if (seen("Step back")) tap("Step back")
        repeat((side.ordinal - face.ordinal + 4) % 4) { tapDesc("Turn the safe right") }
        face = side
    }

    // A leftward swipe across the safe turns it to the face on its right.
    fun swipeTurn() {
        rule.onRoot().performTouchInput { swipeLeft(centerX + width / 3, centerX - width / 3, 300) }
        step(1000)
        face = Side.entries[(face.ordinal + 1) % 4]
    }

    /** Leans in on the mechanism in a slot and returns the zoomed plate, worked out from the face's casing. */
    fun lean(slot: Int): Rect {
        val nodes = rule.onAllNodes(onFace).fetchSemanticsNodes().map { it.boundsInRoot }
        val k = if (nodes.size == 2) slot else 0; val n = nodes[k]
        val u = n.width / 0.92f / 40f
        val top = n.top - 4f * u - slot * n.height; val left = n.left - 1.6f * u
        val bottom = top + 2 * n.height + 10.4f * u
        val pad = 10f * rule.density.density
        rule.onAllNodes(onFace)[k].performClick()
        step(1000)
        return Rect(left + pad, top + pad, left + 40f * u - pad, bottom - 2.4f * u - pad)
    }

    /** The commission's own session, rolled from the same seed, so the test knows what the safe holds. */
    lateinit var box: Session
        private set

    /** Called as a box opens: the safe faces front. */
    fun play(c: Commission): Session { face = Side.FRONT; box = Session(c.spec, c.seed); return box }

    // The desk phone drops over the plate; it is answered by the rule for the token it shows.
    fun answerPhone() {
        if (!seen("THE PHONE IS RINGING")) return
        val k = box.cuckoo!!
        while (!k.open) box.tick(100)
        val line = cuckooRule(k.token!!, box.facts)
        box.pull(k, line)
        tap(if (line == Chain.LEFT) "Left line" else "Right line")
        step(600)
    }

    private fun touch(p: Rect, path: List<Offset>) {
        answerPhone()
        rule.onRoot().performTouchInput { down(p.topLeft + path[0]); for (o in path.drop(1)) moveTo(p.topLeft + o); up() }
        step(300)
    }

    fun snip(p: Rect, m: Threads, i: Int) {
        val w = p.width; val h = p.height; val u = min(w, h) / 20f
        val y = u * 3.6f + (h - 6f * u) * (i + 0.5f) / m.threads.size
        val d = (h - 6f * u) / m.threads.size * 0.3f
        touch(p, listOf(Offset(w / 2, y - d), Offset(w / 2, y + d)))
    }

    // Holds the jammer's button along the bottom of its panel.
    fun hold(p: Rect, ms: Long) {
        val u = min(p.width, p.height) / 20f
        val at = p.topLeft + Offset(p.width / 2, p.height - 3.8f * u)
        rule.onRoot().performTouchInput { down(at) }
        step(ms)
        rule.onRoot().performTouchInput { up() }
        step(300)
    }

    // Turns the dial clockwise through the given number of clicks, or just taps it for none.
    fun wind(p: Rect, clicks: Int) {
        val c = Offset(p.width / 2, p.height * 0.6f); val r = min(p.width * 0.22f, p.height * 0.24f) * 0.8f
        val end = clicks * 0.6981317f + 0.3f
        val path = mutableListOf(c + Offset(r, 0f))
        var a = 0f
        if (clicks > 0) while (a < end) { a += 0.15f; path += c + Offset(r * cos(a), r * sin(a)) }
        touch(p, path)
    }

    /** Works one mechanism to its answer, as the crew reading the dossier would tell it. */
    fun solve(p: Rect, m: Mech) {
        val s = box
        val w = p.width; val h = p.height; val u = min(w, h) / 20f
        when (m) {
            is Threads -> snip(p, m, m.answer)
            is WindingKey -> wind(p, if (m.wind) m.target else 0)
            is PinBarrel -> {
                val plate = Rect(2.4f * u, 3.8f * u, w - 2.4f * u, h - 2.2f * u)
                val sz = min(plate.width / 2f, plate.height / 2f) * 0.8f
                for (g in m.order) {
                    val i = m.pins.indexOf(g)
                    touch(p, listOf(plate.center + Offset((if (i % 2 == 0) -1 else 1) * sz * 0.58f, (if (i < 2) -1 else 1) * sz * 0.56f)))
                }
            }
            is ChimeComb -> {
                val spacing = (w - 6f * u) / 4
                for (stage in 1..m.melody.size) for (n in 0 until stage) {
                    val i = m.layout.indexOf(combMap(s.facts.serialHasVowel, 0, m.melody[n]))
                    touch(p, listOf(Offset(3f * u + (i + 0.5f) * spacing, h * 0.53f)))
                }
            }
            is LetterWheels -> {
                val latchW = maxOf(w * 0.13f, 3f * u)
                val area = Rect(2.2f * u, 3.8f * u, w - latchW - 3.2f * u, h - u * 2.4f)
                val dw = area.width / 5f; val dh = min(area.height, dw * 2.4f)
                for (i in 0 until 5) {
                    val c = Offset(area.left + (i + 0.5f) * dw, area.center.y)
                    // Dragging a drum up brings the next letter into the window.
                    repeat((m.wheels[i].indexOf(m.answer[i]) - m.pos[i] + 6) % 6) { touch(p, listOf(c, c - Offset(0f, dh * 0.12f), c - Offset(0f, dh * 0.25f))) }
                }
                touch(p, listOf(Offset(w - latchW / 2 - u * 2.2f, area.center.y)))
            }
            is BearingMaze -> {
                val tray = Trays.all[m.tray]; val d = tray.dist(m.goal)
                val c = Offset(w / 2, h / 2); val far = min(w, h) * 0.2f
                while (!m.hushed) {
                    val dir = Dir.entries.first { tray.open(m.ball, it) && d[m.ball + it.dx + it.dy * 6] == d[m.ball] - 1 }
                    touch(p, listOf(c, c + Offset(dir.dx * far / 2, dir.dy * far / 2), c + Offset(dir.dx * far, dir.dy * far)))
                    s.roll(m, dir)
                }
            }
            is KnockCalendar -> {
                val stripH = min(h * 0.28f, u * 6.5f)
                val strip = Rect(u * 2.4f, h - u * 2.2f - stripH, w - u * 2.6f - stripH * 1.15f, h - u * 2.2f)
                // Dragging the strip left brings the next day into the window.
                repeat((m.answer - m.day + 31) % 31) { touch(p, listOf(strip.center, strip.center - Offset(strip.width * 0.15f, 0f), strip.center - Offset(strip.width * 0.3f, 0f))) }
                touch(p, listOf(Offset(w - u * 2.4f - stripH * 0.55f, strip.center.y)))
            }
            else -> {}
        }
        step(1500)
    }
}
