/*
 * Draws the home screen: a full-screen animated canvas with the menu column layered over it. A
 * single clock value drives every moving part of the canvas. The office, lamp and hero positions
 * are all derived from the canvas size. With reduced motion, the lamp and gate offsets are held at
 * zero. The title, job count, main button and dock tiles are wrapped in reveal with the indices 0
 * to 5.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.soltazo.hushwork.core.Ledger
import com.soltazo.hushwork.data.SaveData
import com.soltazo.hushwork.game.heroSafe
import com.soltazo.hushwork.game.office
import com.soltazo.hushwork.game.torch
import com.soltazo.hushwork.ui.CutButton
import com.soltazo.hushwork.ui.Display
import com.soltazo.hushwork.ui.Gap
import com.soltazo.hushwork.ui.Glyph
import com.soltazo.hushwork.ui.LocalReduceMotion
import com.soltazo.hushwork.ui.Tag
import com.soltazo.hushwork.ui.TagButton
import com.soltazo.hushwork.ui.reveal
import com.soltazo.hushwork.ui.rememberClock
import com.soltazo.hushwork.ui.roman
import com.soltazo.hushwork.ui.theme.Hush
import kotlin.math.sin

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
            val t = clock.value.toLong()
            // The floor line sits at 60% of the height; a height of 1000 puts it at 600.
            val floor = size.height * 0.60f
            office(this, t, morale = false, floorY = floor, reduceMotion = reduce)

            // The work lamp sweeps gently across the floor.
            val lx = if (reduce) 0f else sin(t / 2600f).toFloat() * size.width * 0.06f
            // The lamp starts 40 px above the top centre and aims 26% of the width above the
            // floor; with width 400 and floor 600, the target y is 496 and the radius is 168.
            torch(
                this,
                roomOrigin = Offset(size.width * 0.5f, -40f),
                target = Offset(size.width / 2f + lx, floor - size.width * 0.26f),
                radius = size.width * 0.42f
            )

            // The hero works at the safe in the lamp's circle.
            val heroX = size.width / 2f
            // The hero stands 2% of the height below the floor line, so a height of 1000 adds 20.
            val heroY = floor + size.height * 0.02f
            val miniR = size.width * 0.44f
            // The gate value swings between -40 and 40 on a slower sine than the lamp, and is 0
            // under reduced motion.
            heroSafe(
                this, Offset(heroX, heroY), miniR, t,
                hurry = 0f, tm = tm,
                gate = if (reduce) 0f else sin(t / 1800f).toFloat() * 40f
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
                Tag("JOBS DONE  ${save.hushedCount} / ${Ledger.all.size}", reveal(Modifier, 1))
                // The weighted spacer pushes the settings button to the far right.
                Spacer(Modifier.weight(1f))
                TagButton(
                    Glyph.COG, "Settings", onSettings,
                    size = 46.dp,
                    containerColor = Hush.night2,
                    contentColor = Hush.cream
                )
            }

            Display(
                "HUSHWORK",
                modifier = reveal(Modifier, 0).padding(top = 10.dp),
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
                modifier = reveal(Modifier.fillMaxWidth().widthIn(max = 460.dp), 2),
                sub = if (allDone) "every job is done. make your own"
                else "${roman(save.next + 1)}  ${next.name.uppercase()}",
                primary = true,
                leading = Glyph.PLAY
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
                DockTile(Glyph.LEDGER, "The board", onLedger, reveal(Modifier.weight(1f), 3))
                DockTile(Glyph.BOOK, "Dossier", onAlmanac, reveal(Modifier.weight(1f), 4))
                DockTile(Glyph.WRENCH, "Plan a job", onWorkshop, reveal(Modifier.weight(1f), 5))
            }
            // Keeps the dock off the bottom edge by the same gap that sits above it.
            Gap(14.dp)
        }
    }
}
