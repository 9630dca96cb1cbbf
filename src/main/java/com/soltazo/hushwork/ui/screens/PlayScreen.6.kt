/*
 * Draws the play screen's bottom bar from a BoxController's state. The bar keeps no state of its
 * own: it reads zoom, phase, face and session.mechs from ctl, and its buttons call back into ctl
 * through lean and turn.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.dp
import com.soltazo.hushwork.audio.Sfx
import com.soltazo.hushwork.core.Phase
import com.soltazo.hushwork.core.Side
import com.soltazo.hushwork.game.BoxController
import com.soltazo.hushwork.ui.CutButton
import com.soltazo.hushwork.ui.Gap
import com.soltazo.hushwork.ui.Glyph
import com.soltazo.hushwork.ui.Tag
import com.soltazo.hushwork.ui.TagButton
import com.soltazo.hushwork.ui.theme.Hush

/**
 * Bottom bar of the play screen: a step-back button while zoomed in; otherwise,
 * while the game is running, turn buttons around the current face's name and a
 * row of marks, one per face.
 */
@Composable
private fun BottomBar(ctl: BoxController) {
    // The height is fixed at 76dp, so the bar keeps the same size whichever branch below is shown.
    // SpaceBetween pushes the turn buttons to the edges and centres the face label and marks
    // between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(76.dp)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Zoom is checked before phase, so while zoomed the turn controls stay hidden even when
        // the game is running.
        if (ctl.zoom != null) {
            CutButton(
                "Step back",
                onClick = { ctl.lean(null) },
                icon = Glyph.BACK,
                color = Hush.cream,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // When the view is not zoomed and the phase is anything other than RUNNING, the row is
            // left empty.
            if (ctl.phase == Phase.RUNNING) {
                // Turning left passes -1 to ctl.turn and turning right passes 1.
                TagButton(
                    Glyph.LEFT,
                    "Turn the safe left",
                    sfx = Sfx.TURN,
                    onClick = { ctl.turn(-1) },
                )
                // One mark per face: the current face in mustard, faces with no
                // active mechanism left lit teal, the rest dark.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Tag(
                        when (ctl.face) {
                            Side.FRONT -> "THE DOOR"
                            Side.BACK -> "THE BACK"
                            Side.LEFT -> "LEFT SIDE"
                            Side.RIGHT -> "RIGHT SIDE"
                        },
                    )
                    Gap(6.dp)
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Marks appear in Side.entries declaration order.
                        for (side in Side.entries) {
                            // The current face's mark is drawn at 11dp and the others at 8dp.
                            val size = if (side == ctl.face) 11.dp else 8.dp
                            Box(
                                Modifier
                                    .size(size)
                                    .drawBehind {
                                        // A face is open only when none of its mechanisms is
                                        // non-needy, unhushed and in a non-negative slot. For
                                        // example, a face whose only mechanisms are needy counts
                                        // as open. The check is computed inside drawBehind, once
                                        // for each mark.
                                        val open =
                                            ctl.session.mechs
                                                .none { it.side == side && !it.kind.needy && !it.hushed && it.slot >= 0 }
                                        drawRect(
                                            if (side == ctl.face) {
                                                // The current face's mark is mustard whether or not
                                                // that face is open.
                                                Hush.mustard
                                            } else if (open) {
                                                Hush.tealLamp
                                            } else {
                                                Hush.night3
                                            },
                                        )
                                    },
                            )
                        }
                    }
                }
                TagButton(
                    Glyph.RIGHT,
                    "Turn the safe right",
                    sfx = Sfx.TURN,
                    onClick = { ctl.turn(1) },
                )
            }
        }
    }
}
