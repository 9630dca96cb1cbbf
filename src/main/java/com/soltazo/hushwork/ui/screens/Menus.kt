/*
 * Draws the title screen: an office scene, a bulb that flickers on, a hero who falls and squashes
 * on landing, and a two-row wordmark whose letters pop in one after another, followed by a tagline
 * and a pulsing prompt. Every visual is computed from the shared clock value plus a base offset,
 * in the Canvas and in each graphicsLayer block, so each frame depends only on elapsed
 * milliseconds. The three sounds run on their own timeline of real delays inside a one-shot
 * LaunchedEffect. A tap anywhere plays a tap sound and then calls onBegin.
 */

package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soltazo.hushwork.audio.Sfx
import com.soltazo.hushwork.game.office
import com.soltazo.hushwork.game.heroSafe
import com.soltazo.hushwork.game.torch
import com.soltazo.hushwork.ui.Display
import com.soltazo.hushwork.ui.LocalReduceMotion
import com.soltazo.hushwork.ui.LocalSound
import com.soltazo.hushwork.ui.Tag
import com.soltazo.hushwork.ui.rememberClock
import com.soltazo.hushwork.ui.theme.Hush
import kotlin.math.sin
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import com.soltazo.hushwork.core.Ledger
import com.soltazo.hushwork.data.SaveData
import com.soltazo.hushwork.ui.CutButton
import com.soltazo.hushwork.ui.Gap
import com.soltazo.hushwork.ui.Glyph
import com.soltazo.hushwork.ui.TagButton
import com.soltazo.hushwork.ui.reveal
import com.soltazo.hushwork.ui.roman
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import com.soltazo.hushwork.ui.FitLineText
import com.soltazo.hushwork.ui.GlyphIcon
import com.soltazo.hushwork.ui.Panel
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.style.TextAlign
import com.soltazo.hushwork.ui.DossierCard
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.Role
import com.soltazo.hushwork.audio.Sound
import com.soltazo.hushwork.core.Commission
import com.soltazo.hushwork.game.poster
import com.soltazo.hushwork.ui.stampBox
import com.soltazo.hushwork.data.Workshop
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import androidx.compose.ui.geometry.Rect
import com.soltazo.hushwork.ui.paperRect
import com.soltazo.hushwork.game.kindName

// Easing that overshoots slightly before settling at 1.
private fun backOut(t: Float): Float {
    // Inputs outside 0..1 return the exact endpoints, so callers can pass unclamped progress.
    if (t <= 0f) return 0f
    if (t >= 1f) return 1f
    val c = 1.7f
    val x = t - 1f
    // The curve rises above 1 mid-way and then comes back down: t=0.5 gives x=-0.5 and 1 -
    // 2.7·0.125 + 1.7·0.25 ≈ 1.09, while t=0.8 gives about 1.05.
    return 1f + (c + 1f) * x * x * x + c * x * x
}

// ===========================================================================
// Title  —  the office scene, HUSH / WORK reveal one letter at a time, the
// bulb snaps on, and the hero drops onto the title screen itself.
// ===========================================================================

@Composable
fun TitleScreen(onBegin: () -> Unit) {
    val clock by rememberClock()
    val measurer = rememberTextMeasurer()
    val sound = LocalSound.current
    val reduce = LocalReduceMotion.current

    // — a short run of sounds as the scene comes together —
    LaunchedEffect(Unit) {
        // The delays add up, so the sounds start at about 420, 980 and 1240 ms, or at 100, 200 and
        // 300 ms with reduced motion; they do not use the base offset.
        delay(if (reduce) 100L else 420L)
        sound.play(Sfx.LEVER, 1.3f, 0.8f)
        delay(if (reduce) 100L else 560L)
        sound.play(Sfx.SEAL, 0.7f)
        delay(if (reduce) 100L else 260L)
        sound.play(Sfx.PIN, 0.8f)
    }

    // Reduced motion: start from the settled end state.
    val base = if (reduce) 2400L else 0L

    // The indication is null, so a tap shows no ripple.
    Box(
        Modifier
            .fillMaxSize()
            .background(Hush.night)
            .clickable(remember { MutableInteractionSource() }, null) { sound.play(Sfx.TAP); onBegin() },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // With reduced motion, base is 2400, which is past every threshold below (the last is
            // the prompt at 2300), so the scene opens fully settled.
            val t = clock + base
            // The office, the bulb's aim and the hero's landing all share this skyline at 78% of
            // the height.
            val skyline = size.height * 0.78f

            office(t, false, skyline, reduce)

            // bulb switches on, with a little flutter before it steadies
            val bulb =
                if (t < 420) 0f else if (t < 700) {
                    // Between 420 and 700 ms the light swaps every 50 ms; t=450 gives 450/50=9,
                    // which is odd, so the light is 0.15.
                    if ((t / 50) % 2L == 0L) 0.85f else 0.15f
                } else 1f
            val sway =
                if (reduce) 0f else sin(t / 2400f) * size.width * 0.05f
            // The sway is 5% of the width, and one full cycle takes about 2π·2400 ≈ 15 s.
            val target = Offset(size.width / 2 + sway, skyline - size.width * 0.30f)
            if (bulb > 0f) {
                // Intensity is passed through, so the flicker dims the beam as well as the
                // darkness overlay.
                torch(Offset(size.width * 0.5f, -40f), target, size.width * 0.46f, bulb)
            }
            // darkness that lifts as the bulb comes on
            drawRect(Hush.night.copy(alpha = (1f - bulb) * 0.75f))

            // — hero drops onto the screen itself: a fall, then a squash on landing —
            val drop = ((t - 760) / 380f).coerceIn(0f, 1f)
            // The drop runs from 760 to 1140 ms, and the height left is (1-drop²)·0.8h, so the
            // fall speeds up; drop=0.5 leaves 0.6h above the landing point.
            val heroY = skyline + size.height * 0.035f - (1f - drop * drop) * size.height * 0.80f
            val bounce = ((t - 1140) / 260f).coerceIn(0f, 1f)
            // The squash is zero at both ends of 1140–1400 ms and peaks early; bounce=0.25 gives
            // 0.707·0.75·1.7 ≈ 0.90.
            val settle = if (bounce in 0.001f..1f) sin(bounce * Math.PI).toFloat() * (1f - bounce) * 1.7f else 0f
            // Before 760 ms the hero is not drawn at all.
            if (t > 760) {
                heroSafe(
                    Offset(size.width / 2, heroY),
                    size.width * 0.50f,
                    t,
                    0f,
                    measurer,
                    settle,
                    dialTurn = if (reduce) 0f else (t / 40f) % 360f,
                )
            }
        }

        // — the wordmark —
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(top = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            listOf("HUSH", "WORK").forEachIndexed { row, word ->
                Row(verticalAlignment = Alignment.Top) {
                    word.forEachIndexed { i, ch ->
                        Box(
                            Modifier.graphicsLayer {
                                val t = clock + base
                                val order = row * 4 + i
                                // Letter k of 0..7 starts at 1250+65k ms and takes 280 ms; "W"
                                // (k=4) runs from 1510 to 1790 ms.
                                val s = backOut(((t - 1250 - order * 65) / 280f).coerceIn(0f, 1f))
                                alpha = s.coerceIn(0f, 1f)
                                // The scale starts at 2x, dips below 1 during the overshoot
                                // (s≈1.09 gives 0.91), then settles at 1; alpha is clamped because
                                // s can exceed 1.
                                scaleX = 2f - s; scaleY = 2f - s
                                // Even and odd letters start tilted in opposite directions, and
                                // the tilt unwinds to 0.
                                rotationZ = (1f - s) * (if (i % 2 == 0) -12f else 10f)
                            },
                        ) {
                            Display(
                                ch.toString(),
                                style = MaterialTheme.typography.displayLarge.copy(fontSize = 96.sp, lineHeight = 88.sp),
                                color = if (row == 0) Hush.mustard else Hush.cream,
                            )
                        }
                    }
                }
            }

            Text(
                "a quiet job for loud friends",
                style = MaterialTheme.typography.titleMedium,
                color = Hush.mustard,
                modifier = Modifier
                    .graphicsLayer {
                        // The tagline fades in between 2000 and 2400 ms.
                        alpha = ((clock + base - 2000) / 400f).coerceIn(0f, 1f)
                    },
            )

            // The weighted spacer pushes the prompt to the bottom of the column.
            Spacer(Modifier.weight(1f))

            // The tap target is the whole screen; this is the invitation.
            Box(
                Modifier
                    .padding(bottom = 34.dp)
                    .graphicsLayer {
                        // The prompt is hidden until 2300 ms; after that, alpha swings between 0.4
                        // and 1.0 about every 2.4 s.
                        val t = clock + base
                        // a slow pulse while waiting
                        alpha = if (t < 2300) 0f else sin(t / 380f) * 0.3f + 0.7f
                    },
            ) {
                Tag("TAP TO START", color = Hush.mustard)
            }
        }
    }
}

/*
 * Draws the home screen: a full-screen animated canvas with the menu column layered over it. A
 * single clock value drives every moving part of the canvas. The office, lamp and hero positions
 * are all derived from the canvas size. With reduced motion, the lamp and gate offsets are held at
 * zero. The title, job count, main button and dock tiles are wrapped in reveal with the indices 0
 * to 5.
 */
// The home screen: the animated backdrop canvas, the job summary line, the title,
// the main action button and the row of dock tiles.
@Composable
fun HomeScreen(
    save: SaveData,
    onPlay: () -> Unit,
    onLedger: () -> Unit,
    onAlmanac: () -> Unit,
    onWorkshop: () -> Unit,
    onSettings: () -> Unit,
) {
    val clock = rememberClock()
    val tm = rememberTextMeasurer()
    val reduce = LocalReduceMotion.current
    // Supplies the job name shown under the main button, unless every job is done.
    val next = Ledger.all[save.next]
    // All jobs count as done once hushedCount equals the ledger size, for example 5 hushed out of
    // 5.
    val allDone = save.hushedCount == Ledger.all.size

    // Box draws its children in order, so the Column sits on top of the Canvas.
    Box(
        Modifier
            .fillMaxSize()
            .background(Hush.night),
        contentAlignment = Alignment.TopStart
    ) {
        // Animated backdrop: the office, a sweeping lamp and the hero at the safe.
        Canvas(Modifier.fillMaxSize()) {
            // One time value is shared by the office, lamp and hero so that their motion stays in
            // step.
            val t = clock.value
            // The floor line sits at 60% of the height; a height of 1000 puts it at 600.
            val floor = size.height * 0.60f
            office(t, quiet = false, floorTop = floor, reduce = reduce)

            // The work lamp sweeps gently across the floor.
            val lx = if (reduce) 0f else sin(t / 2600f) * size.width * 0.06f
            // The lamp starts 40 px above the top centre and aims 26% of the width above the
            // floor; with width 400 and floor 600, the target y is 496 and the radius is 168.
            torch(
                from = Offset(size.width * 0.5f, -40f),
                to = Offset(size.width / 2f + lx, floor - size.width * 0.26f),
                spread = size.width * 0.42f
            )

            // The hero works at the safe in the lamp's circle.
            val heroX = size.width / 2f
            // The hero stands 2% of the height below the floor line, so a height of 1000 adds 20.
            val heroY = floor + size.height * 0.02f
            val miniR = size.width * 0.44f
            // The gate value swings between -40 and 40 on a slower sine than the lamp, and is 0
            // under reduced motion.
            heroSafe(
                Offset(heroX, heroY), miniR, t,
                door = 0f, tm = tm,
                dialTurn = if (reduce) 0f else sin(t / 1800f) * 40f
            )
        }

        // Status and navigation bar padding keep the menu clear of the system bars, while the
        // canvas still fills the screen behind them.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top bar: the job count, eased in on launch; settings beside it.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Reads, for example, "JOBS DONE  3 / 10".
                Tag("JOBS DONE  ${save.hushedCount} / ${Ledger.all.size}", Modifier.reveal(1))
                // The weighted spacer pushes the settings button to the far right.
                Spacer(Modifier.weight(1f))
                TagButton(
                    Glyph.COG, "Settings", onSettings,
                    size = 46.dp,
                    background = Hush.night2,
                    ink = Hush.cream
                )
            }

            Display(
                "HUSHWORK",
                modifier = Modifier.reveal(0).padding(top = 10.dp),
                style = MaterialTheme.typography.displayLarge,
                color = Hush.mustard
            )

            // This spacer takes up all the leftover height, pushing the button and dock to the
            // bottom.
            Spacer(Modifier.weight(1f))

            // The main action, followed by the dock row.
            CutButton(
                when {
                    allDone -> "Plan a job"
                    // allDone is checked first, so this branch only applies while no job is done
                    // and the ledger still has jobs left.
                    save.hushedCount == 0 -> "Start the first job"
                    else -> "Next job"
                },
                onPlay,
                modifier = Modifier.fillMaxWidth().widthIn(max = 460.dp).reveal(2),
                sub = if (allDone) "every job is done. make your own"
                else "${roman(save.next + 1)}  ${next.name.uppercase()}",
                primary = true,
                glyph = Glyph.PLAY
            )
            Gap(14.dp)
            // Dock: the board, the Dossier, planning jobs. Settings stays in the corner.
            Row(
                Modifier
                    .fillMaxWidth()
                    .widthIn(max = 460.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Equal weights split the row, capped at 460 dp, evenly among the three tiles.
                DockTile(Glyph.LEDGER, "The board", onLedger, Modifier.weight(1f).reveal(3))
                DockTile(Glyph.BOOK, "Dossier", onAlmanac, Modifier.weight(1f).reveal(4))
                DockTile(Glyph.WRENCH, "Plan a job", onWorkshop, Modifier.weight(1f).reveal(5))
            }
            // Keeps the dock off the bottom edge by the same gap that sits above it.
            Gap(14.dp)
        }
    }
}

/*
 * Draws a private dock tile: a fixed-height tappable panel with a mustard icon above an uppercased
 * cream label.
 */
@Composable
private fun DockTile(icon: Glyph, label: String, onClick: () -> Unit, modifier: Modifier) {
    // The caller's modifier is extended rather than replaced, so width comes from outside while
    // height stays at 88dp.
    Panel(modifier = modifier.height(88.dp), onClick = onClick, color = Hush.night2, label.length * 7) {
        // Content stacks from the top with 4dp side padding, leaving the label the tile width
        // minus 8dp.
        Column(
            Modifier.fillMaxSize().padding(start = 4.dp, top = 14.dp, end = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GlyphIcon(icon, tint = Hush.mustard, modifier = Modifier.size(26.dp))
            Gap(8.dp)
            // Uppercasing happens before fitting, so the fit is measured on the capitals actually
            // shown.
            FitLineText(label.uppercase(), style = MaterialTheme.typography.labelMedium, color = Hush.cream, maxSize = 0.75f)
        }
    }
}

/*
 * Builds a scrollable board that groups every Ledger entry under its chapter, drawn over the
 * animated office backdrop. Each chapter name at index ci collects the entries whose chapter field
 * equals ci, while keeping each entry's position in Ledger.all. SaveData decides how each chapter
 * tag is coloured and supplies the done count beside it. Each entry row goes to LedgerRow along
 * with onOpen, so row taps report the entry's global position.
 */
// The screen draws a backdrop, a header with a back button, and one dossier card per chapter.
@Composable
fun LedgerScreen(save: SaveData, onBack: () -> Unit, onOpen: (Int) -> Unit) {
    // The clock's value is read inside the Canvas draw block below, so the backdrop is drawn from
    // its current value.
    val clock = rememberClock()
    Box(Modifier.fillMaxSize().background(Hush.night)) {
        // The office scene sits at 94% of the canvas height, so a 1000px-tall canvas places it at
        // y = 940.
        Canvas(Modifier.fillMaxSize()) { office(clock.value, quiet = true, floorTop = size.height * 0.94f, reduce = false) }
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TagButton(Glyph.BACK, "Back", size = 46.dp, onClick = onBack)
                Display("THE BOARD", Modifier.padding(start = 14.dp),
                    MaterialTheme.typography.displaySmall, Hush.mustard, textAlign = TextAlign.Start)
            }
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp).navigationBarsPadding()
            ) {
                // withIndex comes before filter, so each index is the entry's position in
                // Ledger.all, not within the chapter. If chapter 1 holds entries 4 to 7,
                // inChapter.first().index is 4.
                Ledger.chapters.forEachIndexed { ci, chapterName ->
                    val inChapter = Ledger.all.withIndex().filter { it.value.chapter == ci }
                    // The count uses entry ids, not positions. For example, 3 finished entries out
                    // of 5 shows "3 / 5".
                    val got = inChapter.count { save.done(it.value.id) }
                    Row(Modifier.padding(top = 20.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The tag is gold only when the chapter's first entry is unlocked. Every
                        // chapter needs at least one entry, because first() is called on the
                        // filtered list.
                        Tag("${roman(ci + 1)}  ${chapterName.uppercase()}",
                            color = if (save.unlocked(inChapter.first().index)) Hush.mustard else Hush.night3,
                            ink = if (save.unlocked(inChapter.first().index)) Hush.night else Hush.muted)
                        Spacer(Modifier.weight(1f))
                        Text("$got / ${inChapter.size}", style = MaterialTheme.typography.labelMedium,
                            color = Hush.creamDeep)
                    }
                    // The chapter index is passed to reveal, and only the first chapter's card
                    // gets tapeTop.
                    DossierCard(Modifier.fillMaxWidth().reveal(ci), tapeTop = ci == 0) {
                        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                            inChapter.forEachIndexed { idx, indexed ->
                                val (i, c) = indexed
                                LedgerRow(i, c, save, onOpen)
                                // Dividers go only between rows, so a chapter with n entries gets
                                // n - 1 lines.
                                if (idx < inChapter.size - 1) {
                                    Box(Modifier.fillMaxWidth().height(1.dp)
                                        .background(Hush.night.copy(alpha = 0.2f)))
                                }
                            }
                        }
                    }
                }
                // The trailing gap keeps the last card clear of the scroll end.
                Gap(30.dp)
            }
        }
    }
}

/*
 * Renders one clickable ledger row for a commission, using the player's SaveData for whether it is
 * unlocked (save.unlocked(index)) and for its best result (save.records, keyed by commission id).
 * A tap plays the tap sound and hands the row's index to onOpen, leaving navigation to the caller.
 */
// One ledger row: numeral, name and spec line, best record if any, and a lock, DONE stamp or play mark.
@Composable
private fun LedgerRow(index: Int, commission: Commission, save: SaveData, onOpen: (Int) -> Unit) {
    // This one flag gates both tap handling and opacity, so a locked row ignores taps and draws at
    // 40% alpha.
    val open = save.unlocked(index)
    // Null means no stored record for this commission, which picks the play mark over the DONE
    // stamp below.
    val rec = save.records[commission.id]
    val sound = LocalSound.current
    // Remembered across recompositions so the Canvas can measure the stamp text each time it
    // draws.
    val tm = rememberTextMeasurer()
    Row(
        Modifier.fillMaxWidth()
            .clickable(open, role = Role.Button) {
                sound.play(Sfx.TAP); onOpen(index)
            }
            .padding(vertical = 10.dp)
            .graphicsLayer { alpha = if (open) 1f else .4f },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The index is zero-based, so row 0 shows the numeral for 1.
        Text(roman(index + 1), Modifier.width(46.dp), color = Hush.red,
            style = MaterialTheme.typography.titleLarge)
        Column(Modifier.weight(1f)) {
            Text(commission.name.uppercase(), color = Hush.night, style = MaterialTheme.typography.titleLarge)
            Text(
                if (commission.lesson) "practice, no guards"
                else "${commission.spec.kinds.size} locks, ${fmt(commission.spec.seconds * 1000L)}" +
                    (if (commission.spec.mainspring) ", camera" else "") +
                    (if (commission.spec.cuckoo) ", phone" else ""),
                color = Color(0xFF5A4F42), style = MaterialTheme.typography.titleMedium,
            )
            // The best line appears only for timed specs, because it reports time to spare.
            if (rec != null && commission.spec.timed)
                Text(
                    "best: ${fmt(rec.spareMs)} to spare${if (rec.strikes == 0) ", no alarms" else ""}",
                    color = Hush.tealDeep, style = MaterialTheme.typography.labelMedium,
                )
        }
        when {
            // The branches are checked in order, so a locked row shows the lock even if it has a
            // record.
            !open -> GlyphIcon(Glyph.LOCK, Hush.night, Modifier.size(22.dp))
            rec != null -> // completed: a tilted DONE stamp
                Canvas(Modifier.size(64.dp, 30.dp)) {
                    // The box and the text are both tilted -8 degrees about the same center, so
                    // they stay aligned.
                    stampBox(center, size.width * .92f, size.height * .80f, -8f)
                    val done = tm.measure("DONE", poster(15f, Hush.red, 900))
                    rotate(-8f, center) {
                        // Half the measured width and height is subtracted so the text is centered
                        // on the canvas.
                        drawTextAt(done, Offset(center.x - done.size.width / 2f, center.y - done.size.height / 2f))
                    }
                }
            else -> GlyphIcon(Glyph.PLAY, Hush.night, Modifier.size(22.dp))
        }
    }
}

/*
 * Shows the job-planning screen over an animated office backdrop, with a back button and title at
 * the top, a scrolling panel of settings, and a start button at the bottom. The screen keeps no
 * state of its own: it reads every value from the Workshop it is given, and each control passes
 * that Workshop and onChange to a helper function. The launch button calls onOpen with no
 * arguments, so the caller must already hold the latest Workshop from onChange.
 */
@Composable
@Suppress("FunctionName")
fun WorkshopScreen(
  w: Workshop,
  onChange: (Workshop) -> Unit,
  onBack: () -> Unit,
  onOpen: () -> Unit,
) {
  // The clock is read only inside the Canvas drawing block below, where its value drives the
  // backdrop.
  val clock = rememberClock()
  // A Workshop with spring set gets a ceiling of 7 locks; otherwise the ceiling is 8.
  val maxCount = if (w.spring) 7 else 8
  Box(
    Modifier.fillMaxSize().background(Hush.night),
    contentAlignment = Alignment.TopStart,
  ) {
    // Office backdrop, scaled to the screen height.
    Canvas(Modifier.fillMaxSize()) {
      // The drawing size is derived from the canvas height, so a 1000-pixel-tall canvas passes
      // 940.
      office(clock.value, quiet = true, floorTop = size.height * 0.94f, reduce = false)
    }
    Column(
      Modifier
        .fillMaxSize()
        .statusBarsPadding()
        .navigationBarsPadding()
        .padding(horizontal = 16.dp),
    ) {
      Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        TagButton(Glyph.BACK, "Back", onBack, size = 46.dp)
        Display(
          "PLAN A JOB",
          Modifier.padding(start = 14.dp),
          MaterialTheme.typography.displaySmall,
          Hush.mustard,
          textAlign = TextAlign.Start,
        )
      }
      Text(
        "Pick the safe and the risks. Every job is a new safe.",
        Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
        color = Hush.creamDeep,
        style = MaterialTheme.typography.titleMedium,
      )
      // weight(1f) gives this column all the height left over, so the header and the bottom button
      // stay in place while only the settings scroll.
      Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        Panel(Modifier.fillMaxWidth().reveal(0), color = Hush.night2) {
          Column(Modifier.padding(horizontal = 20.dp, vertical = 18.dp)) {
            // Lock count; with the camera jammer on it caps at 7.
            val locks = w.count.coerceAtMost(maxCount).toString()
            // The clamp affects only the displayed text: with spring on and a count of 8 the label
            // reads 7, but w itself is passed on unchanged, and only incrementCount receives
            // maxCount.
            Stepper("Locks", locks, { decrementCount(onChange, w) }, { incrementCount(onChange, w, maxCount) })
            // Practice jobs show no minutes.
            val minutes = if (w.practice) "--" else w.minutes.toString()
            // In practice mode the label hides the value, but both buttons still work on
            // w.minutes.
            Stepper("Minutes", minutes, { decrementMinutes(onChange, w) }, { incrementMinutes(onChange, w) })
            // Each switch shows the current flag and forwards the new value it reports, along with
            // w and onChange, to its setter.
            SwitchRow("Camera", "A jammer you have to keep holding.", w.spring, { setSpring(onChange, w, it) })
            SwitchRow("Desk phone", "It rings. Answer the right line.", w.cuckoo, { setCuckoo(onChange, w, it) })
            SwitchRow("Practice", "No guards and no alarms.", w.practice, { setPractice(onChange, w, it) })
          }
        }
      }
      Gap(12.dp)
      CutButton(
        label = "Crack it",
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().reveal(1),
        primary = true,
        glyph = Glyph.PLAY,
      )
      Gap(14.dp)
    }
  }
}

/*
 * Lets the caller change Workshop settings and shows one setting in a stepper row. Each helper
 * clamps the new value, builds a changed copy and passes it to onChange, so the caller owns the
 * state and redraws from it. Stepper only draws the row and forwards taps to its minus and plus
 * lambdas.
 */
// Workshop value handlers: each passes on a copy of the Workshop with one setting changed.

private fun decrementCount(onChange: (Workshop) -> Unit, w: Workshop) = onChange(w.copy(count = (w.count - 1).coerceAtLeast(1)))

/**
 * The upper limit comes from the caller. With count 7 and maxCount 7 the result is still 7, yet
 * onChange runs with an equal copy.
 */
private fun incrementCount(onChange: (Workshop) -> Unit, w: Workshop, maxCount: Int) = onChange(w.copy(count = (w.count + 1).coerceAtMost(maxCount)))

/**
 * Minutes stay within 2..10. At 2, a decrement gives 1, which is raised back to 2.
 */
private fun decrementMinutes(onChange: (Workshop) -> Unit, w: Workshop) = onChange(w.copy(minutes = (w.minutes - 1).coerceAtLeast(2)))

private fun incrementMinutes(onChange: (Workshop) -> Unit, w: Workshop) = onChange(w.copy(minutes = (w.minutes + 1).coerceAtMost(10)))

// Turning the cap on also limits the count to 7.
private fun setSpring(onChange: (Workshop) -> Unit, w: Workshop, on: Boolean) = onChange(w.copy(count = if (on) w.count.coerceAtMost(7) else w.count, spring = on))

private fun setCuckoo(onChange: (Workshop) -> Unit, w: Workshop, on: Boolean) = onChange(w.copy(cuckoo = on))

private fun setPractice(onChange: (Workshop) -> Unit, w: Workshop, on: Boolean) = onChange(w.copy(practice = on))

// A row with a label, a value and buttons to lower or raise it.
@Composable
private fun Stepper(label: String, value: String, minus: () -> Unit, plus: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // weight(1f) gives the label all leftover width, so the buttons and the value keep their
        // fixed sizes.
        Text(label.uppercase(), Modifier.weight(1f), Hush.mustard, style = MaterialTheme.typography.labelMedium)
        // The label also forms the spoken description, e.g. label "Minutes" gives "Fewer Minutes".
        TagButton(Glyph.LEFT, "Fewer $label", minus, size = 44.dp, sfx = Sfx.DETENT)
        // The fixed 70 dp width stops the plus button from moving when the value grows from 9 to
        // 10.
        Text(value, Modifier.width(70.dp), Hush.cream, textAlign = TextAlign.Center, style = MaterialTheme.typography.displaySmall)
        TagButton(Glyph.RIGHT, "More $label", plus, size = 44.dp, sfx = Sfx.DETENT)
    }
}

/*
 * A labeled on/off switch row: tapping anywhere on it plays a lever sound and passes the inverted
 * value to onChange, while paperRect draws the track and square knob on a Canvas. The row keeps no
 * state, so the caller must store the new value and recompose with it.
 */
@Composable
private fun SwitchRow(label: String, desc: String, on: Boolean, onChange: (Boolean) -> Unit) {
  val sound = LocalSound.current
  Row(
      Modifier.fillMaxWidth()
          .clickable(role = Role.Switch) {
            sound.play(Sfx.LEVER)
            // The knob only moves once the caller passes the new value back as on.
            onChange(!on)
          }
          .padding(vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
          Text(
              label.uppercase(),
              style = MaterialTheme.typography.labelMedium,
              color = Hush.mustard)
          Text(desc, style = MaterialTheme.typography.bodyMedium, color = Hush.creamDeep)
        }
        // Track with a square knob that sits on the right when on, on the left when off.
        Canvas(Modifier.size(60.dp, 32.dp)) {
          paperRect(Rect(0f, 0f, size.width, size.height), Hush.night, 5, 0f, 1.5.dp.toPx())
          // At 32dp tall the knob is 26dp square with a 3dp inset each side; on places it at
          // x=60-26-3=31dp, off at 3dp.
          val knob = size.height - 6.dp.toPx()
          val kx = if (on) size.width - knob - 3.dp.toPx() else 3.dp.toPx()
          paperRect(
              Rect(kx, 3.dp.toPx(), kx + knob, 3.dp.toPx() + knob),
              if (on) Hush.mustard else Hush.night3,
              if (on) 6 else 7,
              2.dp.toPx(),
              1.dp.toPx(),
          )
        }
      }
}

/*
 * Builds the briefing screen for one job, looked up by its position in Ledger.all. The job record
 * supplies the chapter, name, note, safe spec and lesson flag, all shown on a dossier card over an
 * office backdrop drawn from a remembered clock value. The card scrolls inside the space left by a
 * back button above and the start and share buttons below. Leaving the screen is done by the
 * caller through onBack and onOpen.
 */
@Composable
fun BriefScreen(index: Int, onBack: () -> Unit, onOpen: () -> Unit) {
    // index must be a valid position in Ledger.all, and the job's chapter a valid position in
    // Ledger.chapters; otherwise the lookups below throw.
    val c = Ledger.all[index]
    val clock = rememberClock()

    Box(Modifier.fillMaxSize().background(Hush.night), contentAlignment = Alignment.TopStart) {
        // The backdrop fills the box behind the column; office gets the clock value, false, and
        // 84% of the canvas height, so a 1000 px tall canvas passes 840.
        Canvas(Modifier.fillMaxSize()) { office(clock.value, false, size.height * 0.84f) }
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 18.dp)
        ) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TagButton(Glyph.BACK, "Back", onBack, size = 46.dp)
            }
            // weight(1f) gives this scrolling column whatever height the top row and the bottom
            // buttons and hint leave over, so only the card scrolls and the actions stay pinned at
            // the bottom.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // reveal takes 0 here and 1 and 2 on the two buttons below, one index per element.
                DossierCard(Modifier.fillMaxWidth().widthIn(max = 460.dp).reveal(0)) {
                    Column(Modifier.padding(24.dp)) {
                        // roman gets the one-based job number, so index 0 is labelled with
                        // roman(1).
                        Text("JOB ${roman(index + 1)}  ${Ledger.chapters[c.chapter].uppercase()}",
                            color = Hush.red, style = MaterialTheme.typography.labelMedium)
                        Text(c.name.uppercase(), color = Hush.night, style = MaterialTheme.typography.displaySmall)
                        Gap(6.dp)
                        Text(c.note, color = Hush.night, style = MaterialTheme.typography.titleMedium)
                        Gap(14.dp)
                        Text("ON THE SAFE", color = Hush.red, style = MaterialTheme.typography.labelMedium)
                        // Counts how often each kind appears, so a spec with kinds [A, A, B] gives
                        // A to 2 and B to 1, and the list below reads as A's name with " x2", then
                        // B's name alone.
                        val kinds = c.spec.kinds.groupingBy { it }.eachCount()
                        val drillList = kinds.entries.joinToString(", ")
                            { (k, n) -> if (n > 1) "${kindName(k)} x$n" else kindName(k) }
                        // The mainspring and cuckoo flags each add an item to the end of the kind
                        // list.
                        Text(
                            drillList + (if (c.spec.mainspring) ", a camera" else "") +
                                (if (c.spec.cuckoo) ", a desk phone" else ""),
                            color = Hush.night, style = MaterialTheme.typography.titleMedium
                        )
                        Gap(8.dp)
                        // seconds is turned into milliseconds as a Long before fmt formats it, so
                        // 90 seconds passes 90000.
                        Text(
                            if (c.spec.timed)
                                "Guards back in ${fmt(c.spec.seconds * 1000L)}. Three alarms and you're done."
                            else "No guards and no alarms. Take your time.",
                            color = Color(0xFF5A4F42), style = MaterialTheme.typography.titleMedium
                        )
                        // The play instructions appear only on jobs marked as lessons.
                        if (c.lesson) {
                            Gap(14.dp)
                            Text("HOW TO PLAY", color = Hush.red, style = MaterialTheme.typography.labelMedium)
                            Text(
                                "1. Swipe or use the arrows to turn the safe. Read its serial plate, bolts and seals.\n" +
                                    "2. Tap a lock to inspect it. Open the folder to read its rule, or have a friend read the dossier on another device.\n" +
                                    "3. Follow the first matching rule. Solve both locks to finish the practice job.",
                                color = Hush.night, style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }
            Gap(16.dp)
            // The primary button starts the job through onOpen, while back goes through onBack.
            CutButton(
                "Crack it", onOpen,
                Modifier.fillMaxWidth().widthIn(max = 460.dp)
                    .align(Alignment.CenterHorizontally).reveal(1),
                primary = true, glyph = Glyph.PLAY
            )
            Gap(10.dp)
            // Shares the same width cap and centring as the start button above, so both buttons
            // line up.
            ShareAlmanacButton(
                Modifier.fillMaxWidth().widthIn(max = 460.dp)
                    .align(Alignment.CenterHorizontally).reveal(2)
            )
            // The hint has a slightly narrower cap than the buttons, 440 dp against 460 dp, and is
            // centred under them.
            Text(
                "Your crew needs the dossier on their own screen or on paper. Send it once; it stays the same for every job.",
                style = MaterialTheme.typography.bodyMedium, color = Hush.creamDeep,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp, bottom = 18.dp)
                    .align(Alignment.CenterHorizontally).widthIn(max = 440.dp)
            )
        }
    }
}
