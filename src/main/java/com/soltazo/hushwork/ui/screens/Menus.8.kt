/*
 * A labeled on/off switch row: tapping anywhere on it plays a lever sound and passes the inverted
 * value to onChange, while paperRect draws the track and square knob on a Canvas. The row keeps no
 * state, so the caller must store the new value and recompose with it.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.soltazo.hushwork.audio.Sfx
import com.soltazo.hushwork.audio.Sound
import com.soltazo.hushwork.ui.LocalSound
import com.soltazo.hushwork.ui.paperRect
import com.soltazo.hushwork.ui.theme.Hush

@Composable
private fun Switchy(label: String, desc: String, on: Boolean, onChange: (Boolean) -> Unit) {
  val sound = LocalSound.current
  Row(
      Modifier.fillMaxWidth()
          .clickable(role = Role.Switch) {
            // Without a provided Sound the tap still toggles, just silently.
            sound?.play(Sfx.LEVER)
            // The knob only moves once the caller passes the new value back as on.
            onChange(!on)
          }
          .padding(vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
          Text(
              label.uppercase(),
              style = MaterialTheme.typography.labelMedium,
              color = Hush.mustard)
          Text(desc, style = MaterialTheme.typography.bodyMedium, color = Hush.creamDeep)
        }
        // Track with a square knob that sits on the right when on, on the left when off.
        Canvas(Modifier.size(60.dp, 32.dp)) {
          paperRect(Rect(0f, 0f, size.width, size.height), Hush.night, 5, 0f, 1.5.dp.toPx())
          // At 32dp tall the knob is 26dp square with a 3dp inset each side; on places it at
          // x=60-26-3=31dp, off at 3dp.
          val knob = size.height - 6.dp.toPx()
          val kx = if (on) size.width - knob - 3.dp.toPx() else 3.dp.toPx()
          paperRect(
              Rect(kx, 3.dp.toPx(), kx + knob, 3.dp.toPx() + knob),
              if (on) Hush.mustard else Hush.night3,
              if (on) 6 else 7,
              2.dp.toPx(),
              1.dp.toPx(),
          )
        }
      }
}
