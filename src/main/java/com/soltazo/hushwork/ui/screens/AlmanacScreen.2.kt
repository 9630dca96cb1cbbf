/*
 * Draws one page of a reader view and handles turning to another page. PageView stacks a dark
 * rule, a heading row, an italic lede and then each of the page's blocks, all in the Serif family.
 * onPageTurn needs a coroutine scope from the caller because the list scroll it starts is
 * animated.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soltazo.hushwork.audio.Sfx
import com.soltazo.hushwork.audio.Sound
import com.soltazo.hushwork.core.Page
import com.soltazo.hushwork.ui.Gap
import com.soltazo.hushwork.ui.theme.Hush
import com.soltazo.hushwork.ui.theme.typewriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every text style in this file uses this one family, so changing it restyles them all.
 */
private val Serif: FontFamily = typewriter

// Plays the page sound and scrolls the reader list to the chosen page.
private fun onPageTurn(sound: Sound?, scope: CoroutineScope, list: LazyListState, i: Int) {
    // A null sound only skips the audio; the scroll below still runs.
    sound?.play(Sfx.PAGE)
    // animateScrollToItem suspends, so it runs in a launched coroutine and onPageTurn returns
    // before the scroll ends; i is a list index, so 3 targets the fourth item.
    scope.launch { list.animateScrollToItem(i) }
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
private val body: TextStyle @Composable get() = MaterialTheme.typography.bodyLarge
    .copy(fontFamily = Serif, color = Hush.night)
