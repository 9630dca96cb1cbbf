/*
 * Draws two overlays for the play screen from a BoxController's state. StrikeNote shows a tilted
 * red paper stamp naming an alarm kind and its reason, and Coach picks one hint for the player and
 * shows it in a DossierCard. Each one returns early and draws nothing when it has nothing to show.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.soltazo.hushwork.core.DryRunGuide
import com.soltazo.hushwork.core.Threads
import com.soltazo.hushwork.core.WindingKey
import com.soltazo.hushwork.game.BoxController
import com.soltazo.hushwork.game.kindName
import com.soltazo.hushwork.ui.DossierCard
import com.soltazo.hushwork.ui.paperRect
import com.soltazo.hushwork.ui.theme.Hush

@Composable
private fun StrikeNote(ctl: BoxController, topPad: Dp) {
    // With no strike note pending, the composable emits nothing.
    val note = ctl.strikeNote ?: return
    val (kind, reason) = note
    // The stamp sits topPad plus 6dp below the top, so a topPad of 40dp places it at 46dp.
    Box(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = topPad + 6.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Box(
            Modifier.graphicsLayer {
                // Reads the frame state so the layer follows it
                ctl.frame.value
                // Tilts the stamp 2 degrees counterclockwise.
                rotationZ = -2f
            }
                .drawBehind { paperRect(Rect(0f, 0f, size.width, size.height), Hush.red, 12, 3.dp.toPx()) }
                .padding(horizontal = 18.dp, vertical = 9.dp)
        ) {
            Text(
                "ALARM  ${kindName(kind).uppercase()}\nyou ${whyText(reason)}",
                color = Hush.cream, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

@Composable
private fun Coach(ctl: BoxController, modifier: Modifier) {
    val z = ctl.zoom
    // The first matching branch wins. A zoomed lock that is already hushed skips the two guide
    // branches and gets the "Lock opened!" text. A null result from any branch, such as before the
    // game starts, ends the composable through the return below.
    val text = when {
        !ctl.started -> null
        z is Threads && !z.hushed -> DryRunGuide.wires(z, ctl.openedAlmanac)
        z is WindingKey && !z.hushed -> DryRunGuide.dial(z, ctl.openedAlmanac)
        z != null && z.hushed -> "Lock opened! Return to the safe and choose the remaining lock."
        // This text shows only while the player has neither turned nor leaned. Once either is
        // true, the last branch shows progress, such as "2 of 3 locks opened."
        !ctl.turned && !ctl.leaned ->
            "Swipe sideways or use the arrows to turn the safe. The serial plate is on the back. Then return to the front and tap a lock."
        else ->
            "Tap an unopened lock. Use the folder at the top right to read its rules. " +
                "${ctl.hushedCount} of ${ctl.session.finite.size} locks opened."
    } ?: return
    // The card is capped at 460dp wide, so it does not stretch across wide screens.
    DossierCard(modifier.widthIn(max = 460.dp), false) {
        Text(
            text,
            color = Hush.night,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp)
        )
    }
}
