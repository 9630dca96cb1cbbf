/*
 * Shows the job-planning screen over an animated office backdrop, with a back button and title at
 * the top, a scrolling panel of settings, and a start button at the bottom. The screen keeps no
 * state of its own: it reads every value from the Workshop it is given, and each control passes
 * that Workshop and onChange to a helper function. The launch button calls onOpen with no
 * arguments, so the caller must already hold the latest Workshop from onChange.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.soltazo.hushwork.data.Workshop
import com.soltazo.hushwork.game.office
import com.soltazo.hushwork.ui.CutButton
import com.soltazo.hushwork.ui.Display
import com.soltazo.hushwork.ui.Gap
import com.soltazo.hushwork.ui.Glyph
import com.soltazo.hushwork.ui.Panel
import com.soltazo.hushwork.ui.TagButton
import com.soltazo.hushwork.ui.theme.Hush
import com.soltazo.hushwork.ui.rememberClock
import com.soltazo.hushwork.ui.reveal

@Composable
@Suppress("FunctionName")
fun WorkshopScreen(
  w: Workshop,
  onChange: (Workshop) -> Unit,
  onBack: () -> Unit,
  onOpen: () -> Unit,
) {
  // The clock is read only inside the Canvas drawing block below, where its value drives the
  // backdrop.
  val clock = rememberClock()
  // A Workshop with spring set gets a ceiling of 7 locks; otherwise the ceiling is 8.
  val maxCount = if (w.spring) 7 else 8
  Box(
    Modifier.fillMaxSize().background(Hush.night),
    contentAlignment = Alignment.TopStart,
  ) {
    // Office backdrop, scaled to the screen height.
    Canvas(Modifier.fillMaxSize()) {
      // The drawing size is derived from the canvas height, so a 1000-pixel-tall canvas passes
      // 940.
      office(clock.value, morning = true, w = size.height * 0.94f, clerk = false)
    }
    Column(
      Modifier
        .fillMaxSize()
        .statusBarsPadding()
        .navigationBarsPadding()
        .padding(horizontal = 16.dp),
    ) {
      Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        TagButton(Glyph.BACK, "Back", onBack, size = 46.dp)
        Display(
          "PLAN A JOB",
          Modifier.padding(start = 14.dp),
          MaterialTheme.typography.displaySmall,
          Hush.mustard,
          align = TextAlign.Start,
        )
      }
      Text(
        "Pick the safe and the risks. Every job is a new safe.",
        Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
        color = Hush.creamDeep,
        style = MaterialTheme.typography.titleMedium,
      )
      // weight(1f) gives this column all the height left over, so the header and the bottom button
      // stay in place while only the settings scroll.
      Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        Panel(Modifier.fillMaxWidth().reveal(0), color = Hush.night2) {
          Column(Modifier.padding(horizontal = 20.dp, vertical = 18.dp)) {
            // Lock count; with the camera jammer on it caps at 7.
            val locks = w.count.coerceAtMost(maxCount).toString()
            // The clamp affects only the displayed text: with spring on and a count of 8 the label
            // reads 7, but w itself is passed on unchanged, and only incrementLocks receives
            // maxCount.
            Stepper("Locks", locks, { decrementLocks(onChange, w) }, { incrementLocks(onChange, w, maxCount) })
            // Practice jobs show no minutes.
            val minutes = if (w.practice) "--" else w.minutes.toString()
            // In practice mode the label hides the value, but both buttons still work on
            // w.minutes.
            Stepper("Minutes", minutes, { decrementMinutes(onChange, w) }, { incrementMinutes(onChange, w) })
            // Each switch shows the current flag and forwards the new value it reports, along with
            // w and onChange, to its setter.
            Switchy("Camera", "A jammer you have to keep holding.", w.spring, { setCamera(onChange, w, it) })
            Switchy("Desk phone", "It rings. Answer the right line.", w.cuckoo, { setDeskPhone(onChange, w, it) })
            Switchy("Practice", "No guards and no alarms.", w.practice, { setPractice(onChange, w, it) })
          }
        }
      }
      Gap(12.dp)
      CutButton(
        label = "Crack it",
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().reveal(1),
        primary = true,
        icon = Glyph.PLAY,
      )
      Gap(14.dp)
    }
  }
}
