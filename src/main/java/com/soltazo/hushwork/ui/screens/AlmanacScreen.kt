/*
 * Shows the dossier reader: a sideways-scrolling strip of pill-shaped page tabs, an optional close
 * button, a ruled line, then one lazy list holding the cover, one DossierPage per entry of
 * Almanac.pages, and the About sheet. The remembered LazyListState is shared by the list and every
 * tab, and each tab passes its index, the coroutine scope, that state and the sound handle to
 * onPageClicked. Tab indices count from the first Almanac page, while the list's index 0 is the
 * cover.
 */

package com.soltazo.hushwork.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soltazo.hushwork.audio.Sfx
import com.soltazo.hushwork.core.Almanac
import com.soltazo.hushwork.ui.Glyph
import com.soltazo.hushwork.ui.LocalSound
import com.soltazo.hushwork.ui.TagButton
import com.soltazo.hushwork.ui.theme.Hush
import com.soltazo.hushwork.ui.theme.Typewriter
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.soltazo.hushwork.audio.Sound
import com.soltazo.hushwork.core.Page
import com.soltazo.hushwork.ui.Gap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.style.TextAlign
import com.soltazo.hushwork.core.Block
import com.soltazo.hushwork.core.GlyphColumns
import com.soltazo.hushwork.core.Glyphs
import com.soltazo.hushwork.core.KnockChart
import com.soltazo.hushwork.core.Knocks
import com.soltazo.hushwork.core.Note
import com.soltazo.hushwork.core.Para
import com.soltazo.hushwork.core.Rules
import com.soltazo.hushwork.core.Swatches
import com.soltazo.hushwork.core.Table
import com.soltazo.hushwork.core.TrayCharts
import com.soltazo.hushwork.core.Trays
import com.soltazo.hushwork.game.glyph
import com.soltazo.hushwork.ui.theme.Poster
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.soltazo.hushwork.core.AlmanacHtml
import com.soltazo.hushwork.ui.Display
import java.io.File
import com.soltazo.hushwork.ui.CutButton

/**
 * The dossier reader: a strip of page tabs on top, and below it every page laid out in one
 * scrolling list.
 */
@Composable
fun AlmanacReader(modifier: Modifier = Modifier, onClose: (() -> Unit)? = null) {
    // Remembered across recompositions and handed to both the LazyColumn and each tab's click
    // handler, so a tab click reaches the same list that is on screen.
    val state = rememberLazyListState()
    // The scope is cancelled when the reader leaves composition, so work the click handler
    // launches in it does not outlive the screen.
    val scope = rememberCoroutineScope()
    // Read here because a composition local can only be read in composable code, and the click
    // lambda below is not composable.
    val sound = LocalSound.current
    Column(
        modifier = modifier.background(Hush.cream),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The page-switch strip: one outlined tab per page, scrolling sideways.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the tabs only the width left after the close button, and
            // horizontalScroll lets extra tabs run off the edge instead of squeezing.
            Row(
                Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // i is the position in Almanac.pages, the same index DossierPage receives below.
                Almanac.pages.forEachIndexed { i, page ->
                    Box(
                        Modifier
                            .clickable(role = Role.Tab) { onPageTurn(sound, scope, state, i + 1) }
                            .drawBehind {
                                // drawBehind comes before padding in the chain, so the outline
                                // spans the padded box, and a radius of half the height rounds the
                                // ends fully: a 30px-tall tab gets 15px corners.
                                drawRoundRect(
                                    Hush.night,
                                    cornerRadius = CornerRadius(size.height / 2),
                                    style = Stroke(width = 1.5.dp.toPx()),
                                )
                            }
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                    ) {
                        // A numeral "II" and title "Maps" give "II  Maps", while an empty numeral
                        // gives just the title with no leading spaces.
                        val label = (if (page.tag.isNotEmpty()) "${page.tag}  " else "") + page.title
                        Text(
                            label,
                            style = MaterialTheme.typography.labelMedium
                                .copy(letterSpacing = 0.5.sp),
                            color = Hush.night,
                            maxLines = 1,
                        )
                    }
                }
            }
            // The spacer and close button appear only when the caller supplies onClose.
            if (onClose != null) {
                Box(Modifier.width(8.dp))
                TagButton(
                    Glyph.CLOSE,
                    "Close the dossier",
                    onClick = onClose,
                    size = 44.dp,
                    sfx = Sfx.PAGE,
                    ink = Hush.night,
                    background = Hush.cream,
                )
            }
        }
        // A ruled line under the tab strip.
        Box(Modifier
            .fillMaxWidth()
            .height(1.5.dp)
            .background(Hush.night,))

        // Pages stack top to bottom in data order.
        LazyColumn(Modifier.fillMaxSize(), state = state) {
            // The cover takes list index 0, so Almanac page i sits at list index i + 1.
            item { AlmanacCover() } // the title sheet
            // Each item's index i is the page's position in Almanac.pages.
            items(Almanac.pages.size) { i -> DossierPage(i) }
            // The About sheet, filed at the end of the dossier.
            item { AboutPage() }
        }
    }
}

/*
 * Draws one page of a reader view and handles turning to another page. PageView stacks a dark
 * rule, a heading row, an italic lede and then each of the page's blocks, all in the Serif family.
 * onPageTurn needs a coroutine scope from the caller because the list scroll it starts is
 * animated.
 */
/**
 * Every text style in this file uses this one family, so changing it restyles them all.
 */
private val Serif: FontFamily = Typewriter

// Plays the page sound and scrolls the reader list to the chosen page.
private fun onPageTurn(sound: Sound?, scope: CoroutineScope, list: LazyListState, i: Int) {
    // A null sound only skips the audio; the scroll below still runs.
    sound?.play(Sfx.PAGE)
    // animateScrollToItem suspends, so it runs in a launched coroutine and onPageTurn returns
    // before the scroll ends; i is a list index, so 3 targets the fourth item.
    scope.launch { list.animateScrollToItem(i) }
}


/** The title sheet at the head of the reader, as the rendered dossier opens. */
@Composable
private fun AlmanacCover() {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp)) {
        Text("HUSHWORK · FILE 01", color = Hush.red, style = MaterialTheme.typography.labelMedium)
        Text("The Dossier", color = Hush.night, style = MaterialTheme.typography.displaySmall)
        Text("For the crew. The safecracker must not see these pages.", style = Body)
        Text("EYES ONLY", color = Hush.red, style = MaterialTheme.typography.labelLarge)
    }
}

/** Almanac page [i]. */
@Composable
private fun DossierPage(i: Int) = PageView(Almanac.pages[i])

/** The About sheet, with the dossier's closing line. */
@Composable
private fun AboutPage() {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp)) {
        Box(Modifier.fillMaxWidth().height(2.dp).background(Hush.night))
        Text("About", color = Hush.night, style = MaterialTheme.typography.headlineMedium.copy(fontFamily = Serif))
        Text("A game; every place, person and lock in it is made up.", style = Body)
    }
}

@Composable
private fun PageView(p: Page) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A 2dp full-width bar marks the top of each page.
        Box(Modifier.fillMaxWidth().height(2.dp).background(Hush.night))
        Gap(12.dp)
        // Bottom alignment lines up the bottoms of the numeral and the title.
        Row(verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start) {
            // With an empty numeral, its red text and 10dp end padding are both dropped, so the
            // title starts at the left edge.
            if (p.tag.isNotEmpty()) {
                Text(p.tag, color = Hush.red,
                    style = MaterialTheme.typography.headlineMedium.copy(
                        fontFamily = Serif, fontWeight = FontWeight.Bold),
                    modifier = Modifier.padding(end = 10.dp))
            }
            Text(p.title, color = Hush.night,
                style = MaterialTheme.typography.headlineMedium.copy(
                    fontFamily = Serif, fontWeight = FontWeight.Bold))
        }
        Text(p.subtitle, color = Hush.muted,
            style = MaterialTheme.typography.bodyLarge.copy(
                fontFamily = Serif, fontStyle = FontStyle.Italic))
        // Blocks are drawn in list order; an empty list leaves only the heading and lede.
        for (b in p.body) BlockView(b)
    }
}


/**
 * The getter is composable because it reads MaterialTheme, and it builds a new style on each
 * access.
 */
private val Body: TextStyle @Composable get() = MaterialTheme.typography.bodyLarge
    .copy(fontFamily = Serif, color = Hush.night)

/*
 * Renders the almanac's content blocks in Compose. BlockView takes one Block and switches on its
 * kind to lay out a paragraph, a note, a numbered rule list, a table, glyph columns, tray charts
 * or the knock chart. Text blocks take their words from the block itself. The three chart kinds
 * instead read shared game data from Glyphs, Trays and Knocks, and paint shapes on a Canvas with
 * the glyph helper and the Hush colours. Every block that draws anything begins with its own top
 * padding, so consecutive blocks are spaced without spacers. Swatches draws nothing here.
 */
// Draws one almanac block according to its kind.
@Composable
private fun BlockView(b: Block) {
    // Relative weight of column idx in a table row.
    fun colWeight(twoCol: Boolean, fiveCol: Boolean, idx: Int): Float {
        // Five-column tables widen their first column. The weights 2.1, 1, 1, 1, 1 total 6.1, so
        // the first column gets about 34% of the width and each other column about 16%.
        if (fiveCol && idx == 0) return 2.1f
        // Two-column tables narrow their first column: weights 0.5 and 1 give it one third of the
        // width. fiveCol is checked first, but both flags cannot be true at once.
        if (twoCol && idx == 0) return 0.5f
        // Every other column weighs 1, as does every column of a table with three, four or more
        // than five columns, so those widths come out equal.
        return 1f
    }

    // GlyphColumns, TrayCharts and KnockChart are matched by equality rather than by type, and
    // draw from shared game data instead of block fields. Swatches matches but renders nothing.
    when (b) {
        is Para -> Text(b.text, modifier = Modifier.padding(top = 10.dp), style = Body)

        // A note: a tinted box with a red bar down its left edge.
        is Note -> {
            // The bar is drawn in drawBehind, which comes before the inner padding. So it spans
            // the box's full height, including the 10dp top and bottom padding, and the 16dp start
            // padding keeps the text clear of the 4dp bar.
            Box(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .background(Hush.creamDeep)
                    .drawBehind { drawRect(Hush.red, size = Size(4.dp.toPx(), size.height)) }
                    .padding(start = 16.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
            ) {
                Text(b.text, color = Hush.night, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = Serif))
            }
        }

        // A titled, numbered list.
        is Rules -> {
            Column(modifier = Modifier.padding(top = 14.dp)) {
                Text(b.title.uppercase(), color = Hush.red, style = MaterialTheme.typography.labelMedium)
                b.list.forEachIndexed { i, it ->
                    Row(modifier = Modifier.padding(top = 6.dp)) {
                        // Numbers start at 1 and sit in a fixed 26dp column, so item text lines up
                        // whether the number has one digit or two.
                        Text(
                            "${i + 1}.", modifier = Modifier.width(26.dp), color = Hush.red,
                            style = Body.copy(fontWeight = FontWeight.Bold),
                        )
                        Text(it, style = Body)
                    }
                }
            }
        }

        is Table -> {
            // No header text at all: the rows form a word grid.
            val wordGrid = b.head.all { it.isEmpty() }
            // Five columns are set smaller so they fit side by side.
            val fiveCol = b.head.size == 5
            // fiveCol and twoCol follow the header's length, not each row's length, so every cell
            // is weighted by its index against the header's layout.
            val twoCol = b.head.size == 2
            // The 1.5dp frame is drawn behind the whole column. Rows only add a rule along their
            // own top edge, so this frame is what closes the table's outer sides and bottom.
            Column(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .drawBehind { drawRect(Hush.night, style = Stroke(1.5.dp.toPx())) },
            ) {
                // The header row appears only if some header text is non-empty. An empty head list
                // gives no header, and it also counts as a word grid, because all over an empty
                // list is true.
                if (b.head.any { it.isNotEmpty() }) {
                    Row(Modifier.fillMaxWidth().background(Hush.creamDeep)) {
                        b.head.forEachIndexed { i, h ->
                            Text(
                                h.uppercase(), modifier = Modifier.weight(colWeight(twoCol, fiveCol, i)).padding(horizontal = if (fiveCol) 4.dp else 8.dp, vertical = 7.dp),
                                color = Hush.night,
                                style = if (fiveCol) MaterialTheme.typography.labelMedium.copy(
                                    fontSize = 10.sp, letterSpacing = 0.2.sp, lineHeight = 13.sp,
                                ) else MaterialTheme.typography.labelMedium.copy(letterSpacing = 0.6.sp),
                            )
                        }
                    }
                }
                // Each row's cells are placed by index and weighted with the same colWeight as the
                // header, so the columns line up under it.
                b.rows.forEach { r ->
                    Row(
                        Modifier.fillMaxWidth().drawBehind {
                            // A half-opacity line along each row's top edge separates it from the
                            // header or the previous row. When there is no header, the first row's
                            // line lies on the table frame.
                            drawLine(
                                Hush.night.copy(alpha = 0.5f), Offset(0f, 0f), Offset(size.width, 0f), 1.dp.toPx(),
                            )
                        },
                    ) {
                        // Branch order matters here: a word grid wins over fiveCol, so a
                        // five-column word grid gets the poster font at 13sp rather than the
                        // smaller serif cells.
                        r.forEachIndexed { i, cell ->
                            when {
                                // Word grid: centred cells in the poster font.
                                wordGrid -> Box(
                                    modifier = Modifier.weight(colWeight(twoCol, fiveCol, i)).padding(horizontal = 3.dp, vertical = 7.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        cell, color = Hush.night,
                                        style = MaterialTheme.typography.bodyMedium.copy(fontFamily = Poster, fontSize = if (fiveCol) 13.sp else 15.sp),
                                        textAlign = TextAlign.Center,
                                    )
                                }
                                // Five columns: smaller serif cells.
                                fiveCol -> Box(
                                    modifier = Modifier.weight(colWeight(twoCol, fiveCol, i)).padding(horizontal = 4.dp, vertical = 7.dp),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    Text(
                                        cell, color = Hush.night,
                                        style = MaterialTheme.typography.bodyMedium.copy(fontFamily = Serif, fontSize = 13.sp),
                                        textAlign = TextAlign.Start,
                                    )
                                }
                                else -> Text(
                                    cell, modifier = Modifier.weight(colWeight(twoCol, fiveCol, i)).padding(horizontal = 8.dp, vertical = 7.dp),
                                    color = Hush.night, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = Serif),
                                )
                            }
                        }
                    }
                }
            }
        }

        is Swatches -> {}

        // Glyph columns, each headed by a letter.
        GlyphColumns -> {
            Row(Modifier.padding(top = 14.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Column i takes its letter from "ABCDEF"[i], so this layout expects at most six
                // columns. Each column gets equal weight and shares the row with 6dp gaps.
                Glyphs.columns.forEachIndexed { i, col ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .background(Color(0xFFFBF3DF))
                            .drawBehind { drawRect(Hush.night, style = Stroke(1.5.dp.toPx())) }
                            .padding(vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("ABCDEF"[i].toString(), color = Hush.red, style = MaterialTheme.typography.labelMedium)
                        col.forEach { n ->
                            Canvas(modifier = Modifier.padding(vertical = 3.dp).size(38.dp)) {
                                // Each glyph number n is drawn from the canvas origin at the 38dp
                                // square's side length, in the night colour.
                                glyph(n, Offset.Zero, size.minDimension, Hush.night)
                            }
                        }
                    }
                }
            }
        }

        // Each tray as a 6×6 grid: socket dots, red jewels, and walls drawn on the
        // right and bottom edges of their cells.
        TrayCharts -> {
            Column(modifier = Modifier.padding(top = 12.dp)) {
                // Trays are laid out two per row, and a tray's label number is ri * 2 + ci + 1.
                // For example, the first tray of the second row (ri 1, ci 0) reads Tray 3.
                Trays.all.chunked(2).forEachIndexed { ri, row ->
                    Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        row.forEachIndexed { ci, tray ->
                            Column(
                                modifier = Modifier.weight(1f),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
                                    // The canvas is square through aspectRatio(1f), so width / 6
                                    // is both the width and the height of a cell in the 6×6 grid.
                                    val cell = size.width / 6f
                                    // The fill is drawn first and the 2.5dp outline second, so the
                                    // outline stays on top of the background.
                                    drawRoundRect(Color(0xFFFBF3DF), cornerRadius = CornerRadius(6.dp.toPx()))
                                    drawRoundRect(
                                        Hush.night, cornerRadius = CornerRadius(6.dp.toPx()),
                                        style = Stroke(2.5.dp.toPx()),
                                    )
                                    // Cells are indexed row by row from 0 to 35. Cell 14 lies in
                                    // column 14 % 6 = 2 and row 14 / 6 = 2, so its top-left corner
                                    // is at (2 * cell, 2 * cell).
                                    for (i in 0 until 36) {
                                        val x = (i % 6) * cell
                                        val y = (i / 6) * cell
                                        // A small socket dot in every cell.
                                        drawCircle(Hush.muted, radius = 1.6.dp.toPx(), center = Offset(x + cell / 2, y + cell / 2))
                                        // A jewel is a red disc with a 1.5dp night outline. Its
                                        // radius is 0.28 of a cell, so its diameter of 0.56 cell
                                        // stays inside the cell.
                                        if (tray.jewels.contains(i)) {
                                            drawCircle(Hush.red, radius = cell * 0.28f, center = Offset(x + cell / 2, y + cell / 2))
                                            drawCircle(
                                                Hush.night, radius = cell * 0.28f, center = Offset(x + cell / 2, y + cell / 2),
                                                style = Stroke(1.5.dp.toPx()),
                                            )
                                        }
                                        // Bit 2 of walls[i] marks a wall on the cell's right edge.
                                        // It is skipped in the last column (i % 6 == 5) because
                                        // the tray's outline already draws that edge.
                                        if (tray.walls[i] and 2 != 0 && i % 6 != 5) {
                                            drawLine(
                                                Hush.night, Offset(x + cell, y), Offset(x + cell, y + cell),
                                                strokeWidth = 2.5.dp.toPx(), cap = StrokeCap.Round,
                                            )
                                        }
                                        // Bit 4 marks a wall on the bottom edge and is skipped on
                                        // the last row (i / 6 == 5) for the same reason. A cell
                                        // whose value has both bits set, such as 6, gets both
                                        // lines.
                                        if (tray.walls[i] and 4 != 0 && i / 6 != 5) {
                                            drawLine(
                                                Hush.night, Offset(x, y + cell), Offset(x + cell, y + cell),
                                                strokeWidth = 2.5.dp.toPx(), cap = StrokeCap.Round,
                                            )
                                        }
                                    }
                                }
                                Text(
                                    "Tray ${ri * 2 + ci + 1}", modifier = Modifier.padding(top = 4.dp),
                                    color = Hush.muted, style = MaterialTheme.typography.labelMedium,
                                )
                            }
                        }
                    }
                }
            }
        }

        // The knock chart, two patterns per row.
        KnockChart -> {
            Column(modifier = Modifier.padding(top = 12.dp)) {
                // Knocks.table entries are destructured into a pattern string and a count, two
                // entries per row. Each card shows the drawn pattern on the left and the count
                // beside it.
                Knocks.table.chunked(2).forEach { row ->
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { (pattern, count) ->
                            Row(
                                modifier = Modifier
                                    .weight(1f)
                                    .background(Color(0xFFFBF3DF))
                                    .drawBehind { drawRect(Hush.night, style = Stroke(1.5.dp.toPx())) }
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The pattern canvas takes whatever card width is left beside the
                                // count text. Its fixed 16dp height sets the size of every mark.
                                Canvas(modifier = Modifier.weight(1f).height(16.dp)) {
                                    val h = size.height
                                    var x = 0f
                                    pattern.forEach { c ->
                                        val w = if (c == '-') h * 2.8f else h
                                        drawRoundRect(
                                            Hush.night, topLeft = Offset(x, 0f), size = Size(w, h),
                                            cornerRadius = CornerRadius(h / 2),
                                        )
                                        // Each mark advances x by its own width plus a gap of half
                                        // a height. For "-." the bar covers 0 to 2.8h, and the dot
                                        // starts at 3.3h and ends at 4.3h.
                                        x += w + h * 0.5f
                                    }
                                }
                                Text(
                                    count.toString(), color = Hush.night,
                                    style = MaterialTheme.typography.headlineMedium,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Renders the dossier HTML from AlmanacHtml and delivers it two ways: shareAlmanac writes it to a
 * cache file and offers it through a send chooser, while printAlmanac loads it into an off-screen
 * WebView and hands it to the system print framework. AlmanacScreen shows a header with back,
 * print and share buttons wired to these functions, a short note, and the reader below. The
 * top-level printView holds the latest print WebView between calls.
 */
/**
 * Each printAlmanac call replaces this reference, so only the most recent print WebView stays held
 * here.
 */
private var printView: WebView? = null

/**
 * Re-renders and overwrites the same cache file on every call; mkdirs does nothing when the folder
 * already exists.
 */
fun almanacFile(ctx: Context): File {
    val dir = File(ctx.cacheDir, "almanac").apply { mkdirs() }
    val f = File(dir, "Hushwork-Dossier.html")
    f.writeText(AlmanacHtml.render())
    return f
}

fun shareAlmanac(ctx: Context) {
    runCatching {
        val f = almanacFile(ctx)
        // getUriForFile throws if no FileProvider matches this authority or the file lies outside
        // its configured paths; runCatching turns that into the toast below.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
        val i = Intent(Intent.ACTION_SEND).apply {
            type = "text/html"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Hushwork: The Dossier")
            putExtra(Intent.EXTRA_TEXT,
                "Open this dossier on your phone or laptop and read me the rules. No peeking at the safe!")
            // The raw-URI clip together with the read-grant flag lets the chosen app open the
            // content URI, which it could not read otherwise.
            clipData = ClipData.newRawUri("Dossier", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(Intent.createChooser(i, "Send the dossier to your crew"))
    }.onFailure {
        Toast.makeText(ctx, "Couldn't share the dossier. Please try again.", Toast.LENGTH_LONG).show()
    }
}

/** Print the dossier through the system print framework once its HTML has loaded. */
fun printAlmanac(ctx: Context) {
    val web = WebView(ctx)
    web.webViewClient = object : WebViewClient() {
        // Printing waits for the load to finish so the adapter sees the rendered page rather than
        // an empty view.
        override fun onPageFinished(view: WebView, url: String?) {
            val pm = ctx.getSystemService(Context.PRINT_SERVICE) as PrintManager
            pm.print("Hushwork Dossier",
                view.createPrintDocumentAdapter("Hushwork Dossier"),
                PrintAttributes.Builder().build())
        }
    }
    web.settings.javaScriptEnabled = false
    // With a null base URL and JavaScript off, the dossier is shown as static HTML only.
    web.loadDataWithBaseURL(null, AlmanacHtml.render(), "text/html", "utf-8", null)
    printView = web   // held so the WebView outlives this call
}

@Composable
fun AlmanacScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().background(Hush.night).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            TagButton(Glyph.BACK, "Back", onBack)
            // weight(1f) gives the title all leftover width, pushing the print and share buttons
            // to the row's end.
            Display("DOSSIER", Modifier.padding(start = 12.dp).weight(1f),
                MaterialTheme.typography.displaySmall, textAlign = TextAlign.Start)
            TagButton(Glyph.PRINT, "Print or save as PDF", { printAlmanac(ctx) })
            Box(Modifier.width(10.dp))
            TagButton(Glyph.SHARE, "Send the dossier to your crew", { shareAlmanac(ctx) })
        }
        Text("Your crew keeps this open on their own phone, laptop or paper. Send it with the share button: it opens without the app.",
            color = Hush.creamDeep, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp))
        Gap(8.dp)
        AlmanacReader(Modifier.fillMaxSize())
    }
}

/*
 * Composable UI for the almanac screen: a single CutButton whose click handler calls shareAlmanac
 * with the Android context.
 */
// Share button of the almanac screen; sends the dossier through the context read from the composition.
@Composable
fun ShareAlmanacButton(modifier: Modifier = Modifier) {
    // Read here during composition because CompositionLocal values cannot be read inside the
    // non-composable onClick lambda, which captures ctx instead.
    val ctx = LocalContext.current
    CutButton(label = "Send the dossier", onClick = { shareAlmanac(ctx) }, glyph = Glyph.SHARE, modifier = modifier)
}
