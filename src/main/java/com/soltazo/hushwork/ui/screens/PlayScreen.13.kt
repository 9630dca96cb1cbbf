/*
 * Builds the dossier card shown on the results screen after a job ends, reading the outcome from
 * the Session and the won flag. The heading, the outcome lines and the buttons all switch on won,
 * and the buttons also depend on hasNext. A Canvas in the middle hands its drawing to
 * resultsCanvasDraw, passing the controller, sound, view, start time, text measurer and the shared
 * stamped state.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import android.view.View
import com.soltazo.hushwork.audio.Sound
import com.soltazo.hushwork.core.Session
import com.soltazo.hushwork.game.BoxController
import com.soltazo.hushwork.ui.CutButton
import com.soltazo.hushwork.ui.Gap
import com.soltazo.hushwork.ui.Glyph
import com.soltazo.hushwork.ui.theme.Hush

// Contents of the dossier card on the results screen: the report heading, the outcome
// summary, the alarm line or tip, and the follow-up action buttons.
@Composable
private fun BoxScope.ResultsDossierCard(
    won: Boolean, s: Session, title: String, hasNext: Boolean,
    onNext: () -> Unit, onRetry: () -> Unit, onLeave: () -> Unit,
    ctl: BoxController, sound: Sound, view: View,
    tm: TextMeasurer, start: Long, stamped: MutableState<Boolean>
) {
    Column(
        Modifier.padding(vertical = 24.dp, horizontal = 24.dp),
        Arrangement.Top, Alignment.CenterHorizontally,
    ) {
        // A won job gets a plain heading; a lost one shows a case heading that includes the
        // session's facts.serial.
        Text(
            if (won) "JOB REPORT" else "POLICE REPORT  CASE " + s.facts.serial,
            Modifier.padding(horizontal = 24.dp), Hush.red, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            title.uppercase(), color = Hush.night,
            textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge,
        )

        Gap(6.dp)

        Box(Modifier.fillMaxWidth().height(110.dp), Alignment.Center) {
            // remember keeps the same draw lambda across recompositions until ctl, sound, view,
            // won or tm changes; inside it, this is the Canvas DrawScope that resultsCanvasDraw
            // receives.
            Canvas(Modifier.fillMaxSize(), onDraw = remember(ctl, sound, view, won, tm) {
                {
                    resultsCanvasDraw(ctl, start, sound, view, stamped, won, tm, this)
                }
            })
        }

        if (won) {
            // Timed jobs report the remaining time formatted by fmt, while untimed jobs get the
            // practice line instead.
            Text(
                if (s.spec.timed) "Out with " + fmt(s.timeLeft) + " to spare." else "Practice run, no guards.",
                color = Hush.night,
                style = MaterialTheme.typography.titleMedium,
            )
            // Zero and one strike have their own wording; any other count is spelled out, so 2
            // strikes reads "2 alarms. Close one."
            Text(
                when (s.strikes) {
                    0 -> "Not a single alarm."
                    1 -> "One alarm. Nobody came."
                    else -> "" + s.strikes + " alarms. Close one."
                },
                color = Color(0xFF5A4F42),
                style = MaterialTheme.typography.titleMedium,
            )
        } else {
            val c = s.cause
            // A cause that is not midnight must carry a why, because the !! throws on null.
            // Otherwise the open locks are counted: finite.size 5 and solved 3 give "2 of 5 locks
            // still shut."
            Text(
                if (c != null && !c.midnight) "Third alarm: you " + whyText(c.why!!) + "."
                else "The guards came back with " + (s.finite.size - s.solved) + " of " + s.finite.size + " locks still shut.",
                color = Hush.night, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            Gap(8.dp)
            // tipFor gets null when the session has no cause.
            Text(
                tipFor(c?.by), color = Color(0xFF5A4F42), textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Gap(20.dp)
        // When the job was won and a next one exists, the primary button advances. Otherwise it
        // retries, labelled by the outcome.
        if (won && hasNext) CutButton("Next job", onNext, Modifier.fillMaxWidth(), primary = true, glyph = Glyph.PLAY)
        else CutButton(if (won) "Another job" else "Run it again", onRetry, Modifier.fillMaxWidth(), primary = true, glyph = Glyph.RETRY)
        Gap(12.dp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Again only appears when the primary button is Next job, so a retry is always on
            // screen. With weight 1f, The board shares the row evenly or fills it alone.
            if (won && hasNext) CutButton(
                "Again", onRetry, Modifier.weight(1f), bg = Hush.night,
                fg = Hush.cream, glyph = Glyph.RETRY,
            )
            CutButton("The board", onLeave, Modifier.weight(1f), bg = Hush.night,
                fg = Hush.cream, glyph = Glyph.LEDGER,
            )
        }
    }
}
