/*
 * Builds the app's navigation graph, tying each route to its screen, its ambient sound bed and
 * callbacks that either navigate or change saved data through graph.store. Screens read the
 * current save snapshot passed into AppRoot and write back only through the shared update lambda,
 * which launches each change in the composition's coroutine scope. Play outcomes go to record,
 * which folds them into the tally and the per-commission best records. toLedger rebuilds a back
 * stack that ends on the Ledger when leaving play.
 */
package com.soltazo.hushwork.ui

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.soltazo.hushwork.AppGraph
import com.soltazo.hushwork.audio.Bed
import com.soltazo.hushwork.core.Ledger
import com.soltazo.hushwork.data.Record
import com.soltazo.hushwork.data.SaveData
import com.soltazo.hushwork.ui.screens.AlmanacScreen
import com.soltazo.hushwork.ui.screens.BriefScreen
import com.soltazo.hushwork.ui.screens.HomeScreen
import com.soltazo.hushwork.ui.screens.LedgerScreen
import com.soltazo.hushwork.ui.screens.Outcome
import com.soltazo.hushwork.ui.screens.PlayScreen
import com.soltazo.hushwork.ui.screens.SettingsScreen
import com.soltazo.hushwork.ui.screens.TitleScreen
import com.soltazo.hushwork.ui.screens.WorkshopScreen

import kotlin.random.Random

import kotlinx.coroutines.launch

/**
 * The navigation graph, also where results are recorded into [SaveData].
 */
@Composable
fun AppRoot(graph: AppGraph, save: SaveData) {
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    // Updates are launched and not awaited, so screens keep seeing the old save until AppRoot is
    // recomposed with a new one.
    val update: ((SaveData) -> SaveData) -> Unit = { scope.launch { graph.store.update(it) } }

    // Screens below read the sound player and the reduce-motion flag from these locals instead of
    // taking them as parameters.
    CompositionLocalProvider(
        LocalSound provides graph.sound,
        LocalReduceMotion provides save.settings.reduceMotion,
    ) {
        NavHost(
            navController = nav,
            startDestination = "title",
            enterTransition = { fadeIn(tween(260)) },
            exitTransition = { fadeOut(tween(200)) },
        ) {
            composable("title") {
                // LaunchedEffect(Unit) runs each time this destination enters composition, so the
                // bench bed is requested again on every arrival.
                LaunchedEffect(Unit) { graph.sound.bed(Bed.BENCH) }
                TitleScreen {
                    // Title is popped inclusively, so Back from Home leaves the graph instead of
                    // returning to the title.
                    nav.navigate("home") { popUpTo("title") { inclusive = true } }
                    // On a first run with no records, the first brief is pushed above Home, so
                    // backing out of it lands on Home.
                    if (save.records.isEmpty()) nav.navigate(Routes.brief(0))
                }
            }
            composable("home") {
                LaunchedEffect(Unit) { graph.sound.bed(Bed.BENCH) }
                // Commission opens the workshop once every commission is hushed; for example, with
                // 10 commissions in the Ledger and hushedCount 10, no brief remains.
                HomeScreen(
                    save = save,
                    onPlay = {
                        if (save.hushedCount == Ledger.all.size) nav.navigate("workshop")
                        else nav.navigate(Routes.brief(save.next))
                    },
                    onLedger = { nav.navigate("ledger") },
                    onAlmanac = { nav.navigate("almanac") },
                    onWorkshop = { nav.navigate("workshop") },
                    onSettings = { nav.navigate("settings") },
                )
            }
            composable("ledger") {
                LaunchedEffect(Unit) { graph.sound.bed(Bed.BENCH) }
                LedgerScreen(
                    save = save,
                    onBack = { nav.popBackStack() },
                    onOpen = { nav.navigate(Routes.brief(it)) },
                )
            }
            composable("almanac") { AlmanacScreen { nav.popBackStack() } }
            // Settings and the almanac request no bed, so whichever bed is playing continues.
            composable("settings") {
                SettingsScreen(
                    save = save,
                    update = update,
                    onBack = { nav.popBackStack() },
                    onLesson = { nav.navigate(Routes.box(0)) },
                )
            }
            composable("workshop") {
                LaunchedEffect(Unit) { graph.sound.bed(Bed.BENCH) }
                // Workshop edits replace only the workshop field of the save, and each Hush starts
                // a custom box with a fresh random seed.
                WorkshopScreen(
                    w = save.workshop,
                    onChange = { w -> update { it.copy(workshop = w) } },
                    onBack = { nav.popBackStack() },
                    onOpen = { nav.navigate(Routes.custom(Random.nextLong())) },
                )
            }
            // A missing or non-numeric index falls back to commission 0.
            composable("brief/{i}") { e ->
                val i = e.arguments?.getString("i")?.toIntOrNull() ?: 0
                LaunchedEffect(Unit) { graph.sound.bed(Bed.BENCH) }
                // Begin replaces the brief with the box, so Back from play skips the brief.
                BriefScreen(
                    index = i,
                    onBack = { nav.popBackStack() },
                    onOpen = { nav.navigate(Routes.box(i)) { popUpTo("brief/{i}") { inclusive = true } } },
                )
            }
            // q is optional; only the exact string "true" marks a quick replay.
            composable("box/{i}?q={q}") { e ->
                val i = e.arguments?.getString("i")?.toIntOrNull() ?: 0
                val quick = e.arguments?.getString("q") == "true"
                // The index is used unchecked, so it must be within Ledger.all.
                val c = Ledger.all[i]
                // A quick replay adds a random 1 to 999,999 to the commission's seed; hasNext is
                // false for the last commission, and Again and Next each replace this box entry.
                PlayScreen(
                    graph = graph, save = save,
                    title = c.name,
                    chapter = Ledger.chapters[c.chapter],
                    spec = c.spec,
                    seed = c.seed + if (quick) Random.nextLong(1, 1_000_000) else 0,
                    lesson = c.lesson,
                    quick = quick,
                    hasNext = i < Ledger.all.lastIndex,
                    onFinish = { o -> record(update, c.id, o) },
                    onRetry = { nav.navigate(Routes.box(i, true)) { popUpTo("box/{i}?q={q}") { inclusive = true } } },
                    onNext = { nav.navigate(Routes.brief(i + 1)) { popUpTo("box/{i}?q={q}") { inclusive = true } } },
                    onLeave = { nav.toLedger() },
                )
            }
            composable("custom/{seed}?q={q}") { e ->
                val seed = e.arguments?.getString("seed")?.toLongOrNull() ?: 1L
                val quick = e.arguments?.getString("q") == "true"
                val w = save.workshop
                // With spring on and a requested count of 9, the count becomes 7; 3 minutes gives
                // seconds 180.
                val spec = Ledger.workshop(
                    // the count is capped lower when spring is on
                    count = w.count.coerceAtMost(if (w.spring) 7 else 8),
                    seconds = w.minutes * 60, spring = w.spring, cuckoo = w.cuckoo,
                    practice = w.practice, seed = seed,
                )
                // Workshop results pass a null id, so only the tally changes; Next does nothing,
                // and Ledger just returns to the workshop.
                PlayScreen(
                    graph = graph, save = save,
                    title = "Workshop Box", chapter = "The Workshop",
                    spec = spec, seed = seed, lesson = false, quick = quick,
                    hasNext = false,
                    onFinish = { o -> record(update, null, o) },
                    onRetry = { nav.navigate(Routes.custom(Random.nextLong(), true)) {
                        popUpTo("custom/{seed}?q={q}") { inclusive = true } } },
                    onNext = {},
                    onLeave = { nav.popBackStack() },
                )
            }
        }
    }
}

/**
 * Records an outcome into the tally; a commission's record is replaced only by a win
 * with more spare time, or the same spare time and fewer strikes.
 */
private fun record(update: ((SaveData) -> SaveData) -> Unit, id: String?, o: Outcome) {
    // Every outcome adds its strikes and mechanisms; a win adds one hushed, a loss one midnight.
    update { s ->
        var t = s.tally.copy(
            hushed = s.tally.hushed + if (o.won) 1 else 0,
            midnights = s.tally.midnights + if (o.won) 0 else 1,
            strikes = s.tally.strikes + o.strikes,
            mechanisms = s.tally.mechanisms + o.mechanisms,
        )
        // The records map is replaced with a new one, never changed in place.
        var recs = s.records
        if (o.won && id != null) {
            val old = recs[id]
            // With an old record of 30000 ms spare and 2 strikes, a win with 30000 and 1 strike
            // replaces it; 30000 with 2 strikes, or 25000 with 0, does not.
            if (old == null || o.spareMs > old.spareMs || (o.spareMs == old.spareMs && o.strikes < old.strikes))
                recs = recs + (id to Record(o.spareMs, o.strikes))
        }
        // dirty is set on every recorded outcome, including losses.
        s.copy(records = recs, tally = t, dirty = true)
    }
}

/**
 * Returns to the Ledger: pops back to it if it is in the stack, otherwise pops back to Home
 * (or starts a fresh Home) and opens the Ledger from there.
 */
fun NavHostController.toLedger() {
    // popBackStack returns false when no Ledger entry is on the stack.
    if (!popBackStack("ledger", inclusive = false)) {
        if (!popBackStack("home", inclusive = false)) {
            // Without Home on the stack either, a new Home is navigated to first so Back from the
            // Ledger reaches it.
            navigate("home") { popUpTo(0) { inclusive = true } }
        }
        // In both fallback cases the Ledger is pushed on top of Home.
        navigate("ledger")
    }
}
