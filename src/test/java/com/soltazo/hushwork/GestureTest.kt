package com.soltazo.hushwork

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.soltazo.hushwork.core.Ledger
import com.soltazo.hushwork.core.Session
import com.soltazo.hushwork.core.Threads
import com.soltazo.hushwork.core.WindingKey
import com.soltazo.hushwork.core.Why
import com.soltazo.hushwork.ui.screens.whyText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class GestureTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun step(ms: Long) = rule.mainClock.advanceTimeBy(ms)
    private fun seen(text: String) = rule.onAllNodes(hasText(text, substring = true, ignoreCase = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = rule.waitUntil(20_000) { step(100); seen(text) }
    private fun tap(text: String) {
        await(text)
        rule.onAllNodes(hasText(text, substring = true, ignoreCase = true), useUnmergedTree = true)[0].performClick()
        step(600)
    }
    private fun tapDesc(desc: String) { rule.onAllNodes(hasContentDescription(desc))[0].performClick(); step(1000) }
    private fun save() = ApplicationProvider.getApplicationContext<HushworkApp>().graph.store.data.value!!

    // The face's two slots are the clickable nodes with neither text nor a description.
    private val onFace = hasClickAction() and SemanticsMatcher("a mechanism on the face") {
        SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    }
    private fun slots() = rule.onAllNodes(onFace).fetchSemanticsNodes().map { it.boundsInRoot }

    /** Leans in on the mechanism in a slot and returns the zoomed plate, worked out from the face's casing. */
    private fun lean(slot: Int): Rect {
        val nodes = slots(); val k = if (nodes.size == 2) slot else 0; val n = nodes[k]
        val u = n.width / 0.92f / 40f
        val top = n.top - 4f * u - slot * n.height; val left = n.left - 1.6f * u
        val bottom = top + 2 * n.height + 10.4f * u
        val pad = 10f * rule.density.density
        rule.onAllNodes(onFace)[k].performClick()
        step(1000)
        return Rect(left + pad, top + pad, left + 40f * u - pad, bottom - 2.4f * u - pad)
    }

    private fun snip(p: Rect, m: Threads, i: Int) {
        val w = p.width; val h = p.height; val u = min(w, h) / 20f
        val y = u * 3.6f + (h - 6f * u) * (i + 0.5f) / m.threads.size
        val d = (h - 6f * u) / m.threads.size * 0.3f
        rule.onRoot().performTouchInput { down(Offset(p.left + w / 2, p.top + y - d)); moveTo(Offset(p.left + w / 2, p.top + y + d)); up() }
        step(1500)
    }

    // Turns the dial clockwise through the given number of clicks, or just taps it for none.
    private fun wind(p: Rect, clicks: Int) {
        val c = Offset(p.left + p.width / 2, p.top + p.height * 0.6f); val r = min(p.width * 0.22f, p.height * 0.24f) * 0.8f
        val end = clicks * 0.6981317f + 0.3f
        rule.onRoot().performTouchInput {
            down(c + Offset(r, 0f))
            if (clicks > 0) { var a = 0f; while (a < end) { a += 0.15f; moveTo(c + Offset(r * cos(a), r * sin(a))) } }
            up()
        }
        step(1500)
    }

    @Test fun dryRunWonAndPawnshopLostByGesturesAreRecorded() {
        // A device creates the manifest's startup provider before the app; Robolectric leaves it to
        // the test, and ProcessLifecycleOwner needs it to tell the play loop the app is in front.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.soltazo.hushwork.androidx-startup")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.mainClock.autoAdvance = false
            tap("TAP TO START")
            tap("Crack it")
            step(2500)
            val lesson = Ledger.all[0].let { Session(it.spec, it.seed) }
            val threads = lesson.mechs[0] as Threads; val key = lesson.mechs[1] as WindingKey
            snip(lean(0), threads, threads.answer)
            wind(lean(1), if (key.wind) key.target else 0)
            await("Not a single alarm.")
            rule.waitUntil(10_000) { step(100); save().records.containsKey("c1") }

            tap("Next job")
            tap("Crack it")
            step(2500)
            val job = Ledger.all[1].let { Session(it.spec, it.seed) }
            val dial = job.mechs.filterIsInstance<WindingKey>().single()
            repeat(dial.side.ordinal) { tapDesc("Turn the safe right") }
            // A dial that wants winding strikes when let go unturned, one that must stay put when turned.
            repeat(3) { wind(lean(dial.slot), if (dial.wind) 0 else 1) }
            await("Third alarm: you " + whyText(if (dial.wind) Why.KEY_NOT_WOUND else Why.KEY_TURNED))
            await("Run it again")
            rule.waitUntil(10_000) { step(100); save().tally.midnights == 1L }
            assertFalse(save().records.containsKey("c2"))
            assertEquals(1L, save().tally.hushed)
        }
    }
}
