/*
 * Renders one clickable ledger row for a commission, using the player's SaveData for whether it is
 * unlocked (save.unlocked(index)) and for its best result (save.records, keyed by commission id).
 * A tap plays the tap sound and hands the row's index to onOpen, leaving navigation to the caller.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.soltazo.hushwork.audio.Sound
import com.soltazo.hushwork.core.Commission
import com.soltazo.hushwork.data.SaveData
import com.soltazo.hushwork.game.poster
import com.soltazo.hushwork.ui.Glyph
import com.soltazo.hushwork.ui.GlyphIcon
import com.soltazo.hushwork.ui.LocalSound
import com.soltazo.hushwork.ui.roman
import com.soltazo.hushwork.ui.stampBox
import com.soltazo.hushwork.ui.theme.Hush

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
                sound.play(Sound.Tap); onOpen(index)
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
                        drawText3(done, Offset(center.x - done.size.width / 2f, center.y - done.size.height / 2f))
                    }
                }
            else -> GlyphIcon(Glyph.PLAY, Hush.night, Modifier.size(22.dp))
        }
    }
}
