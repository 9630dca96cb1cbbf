/*
 * Builds the briefing screen for one job, looked up by its position in Ledger.all. The job record
 * supplies the chapter, name, note, safe spec and lesson flag, all shown on a dossier card over an
 * office backdrop drawn from a remembered clock value. The card scrolls inside the space left by a
 * back button above and the start and share buttons below. Leaving the screen is done by the
 * caller through onBack and onOpen.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.soltazo.hushwork.core.Ledger
import com.soltazo.hushwork.game.kindName
import com.soltazo.hushwork.game.office
import com.soltazo.hushwork.ui.CutButton
import com.soltazo.hushwork.ui.DossierCard
import com.soltazo.hushwork.ui.Gap
import com.soltazo.hushwork.ui.Glyph
import com.soltazo.hushwork.ui.TagButton
import com.soltazo.hushwork.ui.reveal
import com.soltazo.hushwork.ui.rememberClock
import com.soltazo.hushwork.ui.roman
import com.soltazo.hushwork.ui.theme.Hush

// Draws an already laid-out text with its top-left corner at the given offset.
private fun DrawScope.drawText3(l: TextLayoutResult, o: Offset) {
    drawText(l, topLeft = o)
}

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
