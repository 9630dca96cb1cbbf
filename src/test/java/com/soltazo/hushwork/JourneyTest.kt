/*
 * Runs five journeys through MainActivity, which the Android compose rule launches before each
 * test, using PlayDriver's clock-stepped taps. They cover a win and a loss set through QaHook, the
 * workshop's choices, the settings switches and wipe, the dossier's share and print output, and
 * the board's order of unlocking. Some tests seed the store with a finished first job before
 * leaving the title. The helpers below add scrolling, leaving the title, and the system back
 * press.
 */
package com.soltazo.hushwork

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import android.net.Uri
import android.os.Looper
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JourneyTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Swipes the screen's scrolling column up or down until the row is on screen.
    private fun PlayDriver.swipeTo(text: String) {
        // Makes at most 20 tries and returns silently if the row never shows, leaving the tap that
        // follows to fail. A node whose top lies below the root's top is brought up with an upward
        // swipe, otherwise with a downward one. Each swipe moves a quarter of the column's height
        // over 500 ms, and is followed by a second of settling.
        repeat(20) {
            val row = rule.onAllNodes(hasText(text))[0]
            if (row.isDisplayed()) return
            val below = row.fetchSemanticsNode().positionInRoot.y > 0
            rule.onAllNodes(hasScrollAction())[0].performTouchInput {
                if (below) swipeUp(centerY + height / 8, centerY - height / 8, 500) else swipeDown(centerY - height / 8, centerY + height / 8, 500)
            }
            step(1000)
        }
    }

    /**
     * The title animates on every frame, so the clock is put under manual control before the first
     * tap.
     */
    private fun PlayDriver.start() { rule.mainClock.autoAdvance = false; tap("TAP TO START") }
    /**
     * The back press must run on the UI thread; the step then lets the screen change.
     */
    private fun PlayDriver.back() { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; step(600) }

    @Test fun firstRunOpensBriefWinsItAndRecordsIt() = with(PlayDriver(rule)) {
        start()
        // The test then expects the result text without touching the safe, and checks the record
        // under the first job's id and a single win.
        QaHook.set("win")
        tap("Crack it")
        await("Not a single alarm.")
        saved { it.records.containsKey(Ledger.all[0].id) }
        assertEquals(1L, save().tally.hushed)
        tap("The board")
        await("THE BOARD")
        back()
        // Going back from the board returns home, which now counts one job done.
        await("JOBS DONE  1 / ${Ledger.all.size}")
    }

    @Test fun workshopPlansABoxWhoseLossCountsOnlyInTheTally() = with(PlayDriver(rule)) {
        start()
        // A fresh save opens the how-to screen first; backing out of it reaches home.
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
        // A loss from a planned box adds to the tally but leaves no record.
        assertTrue(save().records.isEmpty())
    }

    @Test fun settingsToggleHapticsClearTheBoardKeepingSettingsOpenLinksAndTheDryRun() = with(PlayDriver(rule)) {
        // The store is seeded before leaving the title, so home already counts the first job as
        // done.
        runBlocking { (rule.activity.application as HushworkApp).graph.store.update { it.copy(records = mapOf("c1" to Record(1000, 0))) } }
        start()
        await("JOBS DONE  1 / ${Ledger.all.size}")
        tapDesc("Settings")
        // The switches run Ambience, Sound effects, Haptics, ...
        rule.onAllNodes(isToggleable())[2].performClick()
        saved { !it.settings.haptics && it.settings.ambience }
        // AppGraph applies the settings from a collector on the main looper.
        rule.waitUntil(30_000) { step(100); shadowOf(Looper.getMainLooper()).idle(); !Haptics.enabled }
        swipeTo("Clear the board")
        tap("Clear the board")
        await("Clear the board?")
        rule.onNode(hasText("Clear")).performClick()
        saved { it.records.isEmpty() && it.wipe }
        // Clearing the board empties the records and sets wipe, but keeps the settings.
        assertTrue(!save().settings.haptics)
        swipeTo("Suggest a lock")
        tap("Suggest a lock")
        // Robolectric records the started intent instead of opening it, so its action can be read
        // back.
        assertEquals(Intent.ACTION_VIEW, shadowOf(rule.activity).nextStartedActivity.action)
        swipeTo("Replay the dry run")
        tap("Replay the dry run")
        awaitDesc("Turn the safe right")
    }

    @Test fun dossierShowsEveryPageSharesAndPrintsTheRenderedFile() = with(PlayDriver(rule)) {
        start()
        await("HOW TO PLAY"); back()
        tap("Dossier")
        await("DOSSIER")
        // A tab's label is its tag, two spaces, then the title when the tag is non-empty. For
        // example, tag "A" and title "B" give "A  B".
        for (p in Almanac.pages) {
            // The tab strip scrolls sideways, so each tab is pressed through its click action.
            rule.onAllNodes(hasText((if (p.tag.isNotEmpty()) "${p.tag}  " else "") + p.title))[0].performSemanticsAction(SemanticsActions.OnClick)
            await(p.subtitle)
        }
        tapDesc("Send the dossier to your crew")
        // Sharing starts a chooser that wraps a SEND intent. That intent carries a content URI
        // whose stream must read back exactly as AlmanacHtml.render().
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals(AlmanacHtml.render(), rule.activity.contentResolver.openInputStream(uri)!!.reader().readText())
        tapDesc("Print or save as PDF")
        // Reads the top-level printView field through reflection, so renaming or moving that field
        // breaks this line.
        val web = Class.forName("com.soltazo.hushwork.ui.screens.AlmanacScreenKt").getDeclaredField("printView").apply { isAccessible = true }.get(null) as android.webkit.WebView
        assertEquals(AlmanacHtml.render(), shadowOf(web).lastLoadDataWithBaseURL.data)
        // The page's load hands it to the print framework, which the host leaves empty.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
    }

    @Test fun boardListsEveryJobUnlocksInOrderAndHomeLeadsToTheNext() = with(PlayDriver(rule)) {
        runBlocking { (rule.activity.application as HushworkApp).graph.store.update { it.copy(records = mapOf("c1" to Record(1000, 0))) } }
        start()
        tap("Next job")
        await(Ledger.all[1].note)
        back()
        tap("The board")
        await("THE BOARD")
        for (c in Ledger.all) assertTrue(c.name, seen(c.name))
        // Only the first job is done, so the third job's row must be disabled while the second is
        // open.
        rule.onAllNodes(hasText(Ledger.all[2].name.uppercase(), substring = true))[0].assertIsNotEnabled()
        tap(Ledger.all[1].name)
        await(Ledger.all[1].note)
    }
}
