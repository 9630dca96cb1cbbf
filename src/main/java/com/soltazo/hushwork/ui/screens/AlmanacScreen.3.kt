/*
 * Renders the almanac's content blocks in Compose. BlockView takes one Block and switches on its
 * kind to lay out a paragraph, a note, a numbered rule list, a table, glyph columns, tray charts
 * or the knock chart. Text blocks take their words from the block itself. The three chart kinds
 * instead read shared game data from Glyphs, Trays and Knocks, and paint shapes on a Canvas with
 * the glyph helper and the Hush colours. Every block that draws anything begins with its own top
 * padding, so consecutive blocks are spaced without spacers. Swatches draws nothing here.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import com.soltazo.hushwork.ui.theme.Hush
import com.soltazo.hushwork.ui.theme.poster
import com.soltazo.hushwork.ui.theme.typewriter

/**
 * Alias for the typewriter family, used wherever a block sets its font explicitly instead of
 * relying on Body.
 */
private val Serif: FontFamily = typewriter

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
                                        style = MaterialTheme.typography.bodyMedium.copy(fontFamily = poster, fontSize = if (fiveCol) 13.sp else 15.sp),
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
