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
import com.soltazo.hushwork.ui.theme.typewriter

private var printView: WebView? = null

private val Serif: FontFamily = typewriter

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
                            .clickable(role = Role.Tab) { onPageClicked(i, scope, state, sound) }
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
                    touchSize = 44.dp,
                    sfx = Sfx.PAGE,
                    ink = Hush.night,
                    paper = Hush.cream,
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
