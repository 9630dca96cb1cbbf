package com.soltazo.hushwork

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.soltazo.hushwork.core.Ledger
import com.soltazo.hushwork.core.Session
import com.soltazo.hushwork.data.Record
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LockKindsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun curatorsOfficeIsCrackedLockByLockWithThePhoneAnswered() = with(PlayDriver(rule)) {
        val job = Ledger.all.indexOfFirst { it.name == "Curator's Office" }
        ActivityScenario.launch(MainActivity::class.java).use {
            val store = ApplicationProvider.getApplicationContext<HushworkApp>().graph.store
            runBlocking { store.update { s -> s.copy(records = Ledger.all.take(job).associate { it.id to Record(1000, 0) }) } }
            rule.mainClock.autoAdvance = false
            tap("TAP TO START")
            tap("Next job")
            tap("Crack it")
            step(2500)
            box = Ledger.all[job].let { Session(it.spec, it.seed) }
            await("THE PHONE IS RINGING")
            answerPhone()
            for (m in box.finite) { turnTo(m.side); solve(lean(m.slot), m) }
            await("Not a single alarm.")
            rule.waitUntil(10_000) { step(100); save().records.containsKey(Ledger.all[job].id) }
            assertEquals(1L, save().tally.hushed)
        }
    }
}
