package com.soltazo.hushwork

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import android.net.Uri
import com.soltazo.hushwork.core.Almanac
import com.soltazo.hushwork.core.AlmanacHtml
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.isDisplayed
import android.content.Intent
import com.soltazo.hushwork.audio.Haptics
import com.soltazo.hushwork.data.Record
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import com.soltazo.hushwork.core.Ledger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JourneyTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // The title, the safe and the play loop animate every frame, so the clock steps by hand.
    private fun seen(text: String) = rule.onAllNodes(hasText(text, substring = true, ignoreCase = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = rule.waitUntil(60_000) { rule.mainClock.advanceTimeBy(100); seen(text) }
    private fun tap(text: String) {
        await(text)
        rule.onAllNodes(hasText(text, substring = true, ignoreCase = true), useUnmergedTree = true)[0].performClick()
        rule.mainClock.advanceTimeBy(600)
    }

    private fun tapDesc(desc: String) {
        rule.waitUntil(60_000) { rule.mainClock.advanceTimeBy(100); rule.onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription(desc))[0].performClick()
        rule.mainClock.advanceTimeBy(600)
    }

    // Swipes the screen's scrolling column up until the row is on screen.
    private fun swipeTo(text: String) {
        repeat(20) {
            val row = rule.onAllNodes(hasText(text))[0]
            if (row.isDisplayed()) return
            val below = row.fetchSemanticsNode().positionInRoot.y > 0
            rule.onAllNodes(hasScrollAction())[0].performTouchInput {
                if (below) swipeUp(centerY + height / 8, centerY - height / 8, 500) else swipeDown(centerY - height / 8, centerY + height / 8, 500)
            }
            rule.mainClock.advanceTimeBy(1000)
        }
    }

    private fun start() { rule.mainClock.autoAdvance = false; tap("TAP TO START") }

    private fun save() = (rule.activity.application as HushworkApp).graph.store.data.value!!
    // Saves are written off the main clock, so each check waits for the store.
    private fun saved(check: (com.soltazo.hushwork.data.SaveData) -> Boolean) = rule.waitUntil(30_000) { rule.mainClock.advanceTimeBy(100); check(save()) }
    private fun back() { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.mainClock.advanceTimeBy(600) }

    @Test fun firstRunOpensBriefWinsItAndRecordsIt() {
        start()
        QaHook.set("win")
        tap("Crack it")
        await("Not a single alarm.")
        saved { it.records.containsKey(Ledger.all[0].id) }
        assertEquals(1L, save().tally.hushed)
        tap("The board")
        await("THE BOARD")
        back()
        await("JOBS DONE  1 / ${Ledger.all.size}")
    }

    @Test fun workshopPlansABoxWhoseLossCountsOnlyInTheTally() {
        start()
        await("HOW TO PLAY"); back()
        tap("Plan a job")
        await("PLAN A JOB")
        tapDesc("More Locks")
        saved { it.workshop.count == 5 }
        tap("Camera")
        saved { it.workshop.spring }
        QaHook.set("lose")
        tap("Crack it")
        await("Run it again")
        saved { it.tally.midnights == 1L }
        assertTrue(save().records.isEmpty())
    }

    @Test fun settingsToggleHapticsClearTheBoardKeepingSettingsOpenLinksAndTheDryRun() {
        runBlocking { (rule.activity.application as HushworkApp).graph.store.update { it.copy(records = mapOf("c1" to Record(1000, 0))) } }
        start()
        await("JOBS DONE  1 / ${Ledger.all.size}")
        tapDesc("Settings")
        // The switches run Ambience, Sound effects, Haptics, ...
        rule.onAllNodes(isToggleable())[2].performClick()
        saved { !it.settings.haptics && it.settings.ambience }
        rule.waitUntil(30_000) { rule.mainClock.advanceTimeBy(100); !Haptics.enabled }
        swipeTo("Clear the board")
        tap("Clear the board")
        await("Clear the board?")
        rule.onNode(hasText("Clear")).performClick()
        saved { it.records.isEmpty() && it.wipe }
        assertTrue(!save().settings.haptics)
        swipeTo("Suggest a lock")
        tap("Suggest a lock")
        assertEquals(Intent.ACTION_VIEW, shadowOf(rule.activity).nextStartedActivity.action)
        swipeTo("Replay the dry run")
        tap("Replay the dry run")
        rule.waitUntil(60_000) { rule.mainClock.advanceTimeBy(100); rule.onAllNodes(hasContentDescription("Turn the safe right")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun dossierShowsEveryPageSharesAndPrintsTheRenderedFile() {
        start()
        await("HOW TO PLAY"); back()
        tap("Dossier")
        await("DOSSIER")
        for (p in Almanac.pages) {
            // The tab strip scrolls sideways, so each tab is pressed through its click action.
            rule.onAllNodes(hasText((if (p.tag.isNotEmpty()) "${p.tag}  " else "") + p.title))[0].performSemanticsAction(SemanticsActions.OnClick)
            await(p.subtitle)
        }
        tapDesc("Send the dossier to your crew")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals(AlmanacHtml.render(), rule.activity.contentResolver.openInputStream(uri)!!.reader().readText())
        tapDesc("Print or save as PDF")
        val web = Class.forName("com.soltazo.hushwork.ui.screens.AlmanacScreenKt").getDeclaredField("printView").apply { isAccessible = true }.get(null) as android.webkit.WebView
        assertEquals(AlmanacHtml.render(), shadowOf(web).lastLoadDataWithBaseURL.data)
        // The page's load hands it to the print framework, which the host leaves empty.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
    }

    @Test fun boardListsEveryJobUnlocksInOrderAndHomeLeadsToTheNext() {
        runBlocking { (rule.activity.application as HushworkApp).graph.store.update { it.copy(records = mapOf("c1" to Record(1000, 0))) } }
        start()
        tap("Next job")
        await(Ledger.all[1].note)
        back()
        tap("The board")
        await("THE BOARD")
        for (c in Ledger.all) assertTrue(c.name, seen(c.name))
        rule.onAllNodes(hasText(Ledger.all[2].name.uppercase(), substring = true))[0].assertIsNotEnabled()
        tap(Ledger.all[1].name)
        await(Ledger.all[1].note)
    }
}
