/*
 * Shows a panel over the play screen only while the session has a cuckoo, ctl.cuckooOpen is true
 * and the phase is RUNNING. The panel's slide-and-fade is worked out from how much ctl.wall has
 * advanced past ctl.cuckooAt. The layer and the canvas both read ctl.frame, so they are recomputed
 * on every frame tick. The two buttons pass LEFT or RIGHT to ctl.chain.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.soltazo.hushwork.audio.Sfx
import com.soltazo.hushwork.core.Chain
import com.soltazo.hushwork.core.Phase
import com.soltazo.hushwork.game.BoxController
import com.soltazo.hushwork.game.deskPhone
import com.soltazo.hushwork.ui.CutButton
import com.soltazo.hushwork.ui.Panel
import com.soltazo.hushwork.ui.theme.Hush

// Panel that drops in from the top while the phone is ringing.
@Composable
private fun PhoneDrop(ctl: BoxController, topPad: Dp) {
    // With no cuckoo in the session nothing is drawn; past this line cuckoo is non-null for the
    // token and charge used below.
    val cuckoo = ctl.session.cuckoo ?: return
    // Any phase other than RUNNING hides the panel even if cuckooOpen is still true.
    if (!ctl.cuckooOpen || ctl.phase != Phase.RUNNING) return
    Box(
        contentAlignment = Alignment.TopCenter,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 22.dp, end = 22.dp, top = topPad + 8.dp),
    ) {
        Panel(
            accent = Hush.night3,
            seed = 33,
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .graphicsLayer {
                    ctl.frame.value // re-run each frame tick
                    // t is the entry progress from 0 to 1; 150 units after cuckooAt gives t = 0.5,
                    // negative elapsed clamps to 0, and anything past 300 clamps to 1.
                    val t = ((ctl.wall - ctl.cuckooAt) / 300f).coerceIn(0f, 1f)
                    // Quadratic ease-out, so t = 0.5 gives e = 0.75 and the motion slows as it
                    // settles.
                    val e = 1f - (1f - t) * (1f - t)
                    // Starts 140dp above its resting place and reaches 0 at e = 1; at e = 0.75 it
                    // sits 35dp up.
                    translationY = -140.dp.toPx() * (1f - e)
                    alpha = e
                },
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("THE PHONE IS RINGING", style = MaterialTheme.typography.labelMedium, color = Hush.mustard)
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(132.dp),
                ) {
                    ctl.frame.value
                    val w = size.width
                    val h = size.height
                    // charge is cuckoo.left divided by 22000, so left = 11000 gives 0.5; no clamp
                    // is applied here.
                    deskPhone(
                        center = Offset(w / 2, h * 0.72f),
                        size = h * 0.95f,
                        ringing = true,
                        token = cuckoo.token,
                        charge = cuckoo.left.toFloat() / 22000L,
                        wall = ctl.wall,
                    )
                }
                // Both buttons have weight 1f, so they split the row width equally after the 12dp
                // gap.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CutButton(
                        "Left line",
                        { ctl.chain(Chain.LEFT) },
                        Modifier.weight(1f),
                        color = Hush.cream,
                        sfx = Sfx.CHAIN,
                    )
                    CutButton(
                        "Right line",
                        { ctl.chain(Chain.RIGHT) },
                        Modifier.weight(1f),
                        color = Hush.cream,
                        sfx = Sfx.CHAIN,
                    )
                }
            }
        }
    }
}
