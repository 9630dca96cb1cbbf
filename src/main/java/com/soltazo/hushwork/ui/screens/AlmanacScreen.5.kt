/*
 * Composable UI for the almanac screen: a single CutButton whose click handler calls shareAlmanac
 * with the Android context.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.soltazo.hushwork.ui.CutButton
import com.soltazo.hushwork.ui.Glyph

// Share button of the almanac screen; sends the dossier through the context read from the composition.
@Composable
fun ShareAlmanacButton(modifier: Modifier = Modifier) {
    // Read here during composition because CompositionLocal values cannot be read inside the
    // non-composable onClick lambda, which captures ctx instead.
    val ctx = LocalContext.current
    CutButton(label = "Send the dossier", onClick = { shareAlmanac(ctx) }, marker = Glyph.SHARE, modifier = modifier)
}
