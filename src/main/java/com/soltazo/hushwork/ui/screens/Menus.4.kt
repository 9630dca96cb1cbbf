/*
 * Builds a scrollable board that groups every Ledger entry under its chapter, drawn over the
 * animated office backdrop. Each chapter name at index ci collects the entries whose chapter field
 * equals ci, while keeping each entry's position in Ledger.all. SaveData decides how each chapter
 * tag is coloured and supplies the done count beside it. Each entry row goes to LedgerRow along
 * with onOpen, so row taps report the entry's global position.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.soltazo.hushwork.core.Ledger
import com.soltazo.hushwork.data.SaveData
import com.soltazo.hushwork.game.office
import com.soltazo.hushwork.ui.DossierCard
import com.soltazo.hushwork.ui.Display
import com.soltazo.hushwork.ui.Gap
import com.soltazo.hushwork.ui.Glyph
import com.soltazo.hushwork.ui.Tag
import com.soltazo.hushwork.ui.TagButton
import com.soltazo.hushwork.ui.reveal
import com.soltazo.hushwork.ui.rememberClock
import com.soltazo.hushwork.ui.roman
import com.soltazo.hushwork.ui.theme.Hush

// The screen draws a backdrop, a header with a back button, and one dossier card per chapter.
@Composable
fun LedgerScreen(save: SaveData, onBack: () -> Unit, onOpen: (Int) -> Unit) {
    // The clock's value is read inside the Canvas draw block below, so the backdrop is drawn from
    // its current value.
    val clock = rememberClock()
    Box(Modifier.fillMaxSize().background(Hush.night)) {
        // The office scene sits at 94% of the canvas height, so a 1000px-tall canvas places it at
        // y = 940.
        Canvas(Modifier.fillMaxSize()) { office(clock.value, lit = true, y = size.height * 0.94f, flip = false) }
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TagButton(Glyph.BACK, "Back", square = 46.dp, onClick = onBack)
                Display("THE BOARD", Modifier.padding(start = 14.dp),
                    MaterialTheme.typography.displaySmall, Hush.mustard, align = TextAlign.Start)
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
                            bg = if (save.unlocked(inChapter.first().index)) Hush.mustard else Hush.night3,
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
