/*
 * Lets the caller change Workshop settings and shows one setting in a stepper row. Each helper
 * clamps the new value, builds a changed copy and passes it to onChange, so the caller owns the
 * state and redraws from it. Stepper only draws the row and forwards taps to its minus and plus
 * lambdas.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.soltazo.hushwork.audio.Sfx
import com.soltazo.hushwork.data.Workshop
import com.soltazo.hushwork.ui.Glyph
import com.soltazo.hushwork.ui.TagButton
import com.soltazo.hushwork.ui.theme.Hush
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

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
private fun toggleCapCount(onChange: (Workshop) -> Unit, w: Workshop, on: Boolean) = onChange(w.copy(count = if (on) w.count.coerceAtMost(7) else w.count, capCount = on))

private fun setOptionA(onChange: (Workshop) -> Unit, w: Workshop, on: Boolean) = onChange(w.copy(optionA = on))

private fun setOptionB(onChange: (Workshop) -> Unit, w: Workshop, on: Boolean) = onChange(w.copy(optionB = on))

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
